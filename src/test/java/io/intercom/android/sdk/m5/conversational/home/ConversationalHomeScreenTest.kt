package io.intercom.android.sdk.m5.conversational.home

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import io.intercom.android.sdk.m5.conversation.states.TeamPresenceUiState
import io.intercom.android.sdk.m5.conversation.states.TopAppBarUiState
import io.intercom.android.sdk.models.Conversation
import io.intercom.android.sdk.ui.common.NavigationType
import java.time.Duration
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The paused main looper does not run work by itself, so every change below needs settle() before
 * anything is asserted.
 */
@RunWith(RobolectricTestRunner::class)
class ConversationalHomeScreenTest {
    private val state = MutableStateFlow<ConversationalHomeState>(ConversationalHomeState.Loading)
    /**
     * One slot of buffer lets tryEmit succeed without suspending; each emit below is followed by
     * settle(), so the buffer never needs a second slot.
     */
    private val effects = MutableSharedFlow<ConversationalHomeEffects>(extraBufferCapacity = 1)
    private val navigations = mutableListOf<String>()
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get().apply {
        setContent {
            ConversationalHomeScreen(
                ConversationalHomeViewModel(state, effects),
                navigateToNewConversation = { navigations.add("new") },
                navigateToHelpCenter = { navigations.add("help") },
                navigateToConversation = { navigations.add("conversation $it") },
            )
        }
    }

    /**
     * Runs all main-looper work due within the next 200 ms of Robolectric's clock, so
     * recomposition and frame callbacks run.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))

    /**
     * Depth-first search of the decor view for the first Compose root. The unmerged tree keeps
     * each Text node separate instead of folding it into its clickable parent.
     */
    private fun root(view: View = activity.window.decorView): SemanticsNode? =
        if (view is ViewRootForTest) view.semanticsOwner.unmergedRootSemanticsNode
        else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { root(group.getChildAt(it)) } }

    private fun nodes(node: SemanticsNode? = root()): List<SemanticsNode> =
        if (node == null) emptyList() else listOf(node) + node.children.flatMap { nodes(it) }

    /**
     * Nodes without a Text property contribute nothing, so a screen with no text gives an empty
     * list.
     */
    private fun texts() = nodes().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }

    private fun click(text: String) {
        // nodes() lists parents before children, so the outermost clickable that contains the text
        // wins. first throws if no clickable holds that text.
        val target = nodes().first { node ->
            node.config.contains(SemanticsActions.OnClick) &&
                nodes(node).any { it.config.getOrNull(SemanticsProperties.Text).orEmpty().any { t -> t.text == text } }
        }
        target.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    @Test
    fun eachStateDrawsItsPartAndClicksNavigate() {
        settle()
        assertTrue(nodes().any { it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf("Loading") })

        state.value = ConversationalHomeState.Content(
            TopAppBarUiState(NavigationType.CLOSE, "Support"),
            TeamPresenceUiState("The team", "Replies in a day"),
            RecentConversationsState("Recent", listOf(Conversation("c1", "Where is my order?"), Conversation("c2", "Thanks!"))),
        )
        settle()
        assertTrue(texts().containsAll(listOf("Support", "The team", "Recent", "Where is my order?", "Thanks!", "Start a conversation")))

        click("Thanks!")
        click("Start a conversation")
        effects.tryEmit(ConversationalHomeEffects.NavigateToConversation("c1"))
        settle()
        effects.tryEmit(ConversationalHomeEffects.NavigateToNewConversation)
        settle()
        // Clicks and effects must both reach the same three callbacks, in the order they happened.
        assertEquals(listOf("conversation c2", "new", "conversation c1", "new"), navigations)

        state.value = ConversationalHomeState.Error
        settle()
        // The Error state draws no text at all, not even the app bar.
        assertEquals(emptyList<String>(), texts())
    }
}
