/*
 * Draws the conversational home screen from the view model. One-shot effects from viewModel.effect
 * call the navigation callbacks. stateFlow decides what is shown: a loading image, a scaffold with
 * content, or nothing. The content has a centered top bar, the team presence layout, a
 * recent-conversation history card and a bottom button that starts a conversation.
 */
package io.intercom.android.sdk.m5.conversational.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.intercom.android.sdk.R
import io.intercom.android.sdk.m5.components.ConversationHistoryCard
import io.intercom.android.sdk.m5.components.IntercomPrimaryButton
import io.intercom.android.sdk.m5.components.LoadingScreen
import io.intercom.android.sdk.m5.components.TicketHeaderType
import io.intercom.android.sdk.m5.conversation.ui.components.ExpandedTeamPresenceLayout
import io.intercom.android.sdk.ui.common.TopAppBarState
import io.intercom.android.sdk.ui.component.IntercomTopBar
import io.intercom.android.sdk.ui.theme.IntercomTheme

@Composable
internal fun ConversationalHomeScreen(
    viewModel: ConversationalHomeViewModel,
    navigateToNewConversation: () -> Unit,
    navigateToHelpCenter: () -> Unit,
    navigateToConversation: (String) -> Unit
) {

    // The constant key means the collector starts once when the screen enters composition.
    // Recomposition does not restart it, and it is cancelled when the screen leaves composition.
    LaunchedEffect("") {
        viewModel.effect.collect {
            when (it) {
                is ConversationalHomeEffects.NavigateToNewConversation -> navigateToNewConversation()
                is ConversationalHomeEffects.NavigateToConversation -> navigateToConversation(it.conversationId)
            }
        }
    }

    // Reading .value here makes every new state emission recompose this function and run the
    // branch selection below again.
    val state = viewModel.stateFlow.collectAsState().value

    // Each branch smart-casts state. Inside Content, its three sub-states can be read directly
    // without a cast.
    when (state) {
        is ConversationalHomeState.Loading -> {
            LoadingScreen(
                image = R.drawable.intercom_content_loading,
            )
        }

        is ConversationalHomeState.Content -> {
            // The scaffold background comes from the Intercom theme, not the Material default. The
            // top bar's navigation type and title come straight from the state.
            Scaffold(
                modifier = Modifier.background(IntercomTheme.colors.background),
                topBar = {
                    IntercomTopBar(
                        topAppBarState = TopAppBarState(
                            state.topAppBarUiState.topBarNavigationType,
                            title = state.topAppBarUiState.title,
                        ),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    )
                },
                bottomBar = {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(32.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // The button calls navigateToNewConversation directly. It does not go
                        // through the view model, yet it reaches the same destination as the
                        // NavigateToNewConversation effect.
                        IntercomPrimaryButton(
                            buttonText = stringResource(id = R.string.intercom_start_a_conversation),
                            onClick = {
                                navigateToNewConversation()
                            }
                        )
                    }
                },
            ) { paddingValues ->
                Column(
                    modifier = Modifier.padding(
                        top = paddingValues.calculateTopPadding(),
                        bottom = paddingValues.calculateBottomPadding(),
                    ),
                ) {
                    // Only the top and bottom scaffold padding is applied to the column around
                    // this layout, so content can reach the horizontal edges.
                    ExpandedTeamPresenceLayout(
                        Modifier
                            .fillMaxWidth(),
                        state.teamPresenceUiState
                    )

                    // A click passes only the clicked conversation's id to navigateToConversation,
                    // and ticket headers are shown as chips.
                    ConversationHistoryCard(
                        Modifier.padding(16.dp),
                        title = state.recentConversationCardState.title,
                        conversations = state.recentConversationCardState.conversations,
                        ticketHeaderType = TicketHeaderType.CHIP,
                        onConversationClick = { conversation ->
                            navigateToConversation(conversation.id)
                        },
                    )
                }
            }
        }

        is ConversationalHomeState.Error -> Unit
    }
}
