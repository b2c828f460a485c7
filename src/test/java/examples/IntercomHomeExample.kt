package examples

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import io.intercom.android.sdk.m5.conversation.states.TeamPresenceUiState
import io.intercom.android.sdk.m5.conversation.states.TopAppBarUiState
import io.intercom.android.sdk.m5.conversational.home.ConversationalHomeEffects
import io.intercom.android.sdk.m5.conversational.home.ConversationalHomeScreen
import io.intercom.android.sdk.m5.conversational.home.ConversationalHomeState
import io.intercom.android.sdk.m5.conversational.home.ConversationalHomeViewModel
import io.intercom.android.sdk.m5.conversational.home.RecentConversationsState
import io.intercom.android.sdk.models.Conversation
import io.intercom.android.sdk.ui.common.NavigationType
import java.io.File
import java.time.Duration
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** An app screen showing the conversational home in each state; it prints where clicks lead. */
class HomeActivity : ComponentActivity() {
    /**
     * Starts in Loading, so the first settle draws the loading state.
     */
    internal val state = MutableStateFlow<ConversationalHomeState>(ConversationalHomeState.Loading)
    /**
     * One buffer slot lets tryEmit hand over the navigation effect even when a collector is not
     * ready for it. With no buffer and a busy collector, tryEmit returns false and the effect is
     * lost.
     */
    internal val effects = MutableSharedFlow<ConversationalHomeEffects>(extraBufferCapacity = 1)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            ConversationalHomeScreen(
                ConversationalHomeViewModel(state, effects),
                navigateToNewConversation = { println("navigate: new conversation") },
                navigateToHelpCenter = { println("navigate: help center") },
                navigateToConversation = { println("navigate: conversation $it") },
            )
        }
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class IntercomHomeExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Advances the main looper by 200 ms of Robolectric's clock, so compose can recompose and
        // draw after each state change.
        val settle = { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)) }
        settle()
        println("state: loading")
        activity.state.value = ConversationalHomeState.Content(
            TopAppBarUiState(NavigationType.CLOSE, "Support"),
            TeamPresenceUiState("The team", "Replies in a day"),
            RecentConversationsState("Recent", listOf(Conversation("c1", "Where is my order?"), Conversation("c2", "Thanks!"))),
        )
        settle()
        println("state: content with two conversations")
        val view = activity.window.decorView
        // The bitmap takes the decor view's laid-out size. createBitmap throws
        // IllegalArgumentException if either side is zero.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative to the working directory, and the target directory must already
        // exist.
        File("target/intercom-home.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/intercom-home.png")
        activity.effects.tryEmit(ConversationalHomeEffects.NavigateToConversation("c1"))
        settle()
        // Error replaces Content; the message printed after this says nothing is drawn for it.
        activity.state.value = ConversationalHomeState.Error
        settle()
        println("state: error (nothing drawn)")
    }
}
