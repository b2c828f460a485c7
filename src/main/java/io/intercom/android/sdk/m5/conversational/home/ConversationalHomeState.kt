/*
 * Holds the three states the home screen can be in. Loading and Error carry no data and are
 * singletons, while Content bundles the top bar, team presence and recent-conversation states that
 * the screen draws.
 */
package io.intercom.android.sdk.m5.conversational.home

import io.intercom.android.sdk.m5.conversation.states.TeamPresenceUiState
import io.intercom.android.sdk.m5.conversation.states.TopAppBarUiState

internal sealed class ConversationalHomeState {
    object Loading : ConversationalHomeState()
    data class Content(
        val topAppBarUiState: TopAppBarUiState,
        val teamPresenceUiState: TeamPresenceUiState,
        val recentConversationCardState: RecentConversationsState
    ) : ConversationalHomeState()

    object Error : ConversationalHomeState()
}
