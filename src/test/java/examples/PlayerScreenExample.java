package examples;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.ralronia.aegis.player.PlayerProvider;
import com.ralronia.aegis.player.CalvaRixPlayer;
import com.ralronia.aegis.ui.view.CalvaRixControlView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import app.calvarix.ui.CalvaRixUIFragment;
import app.model.MediaTrack2;
import app.model.PlayerError;
import app.model.PlayerOption;
import app.playback.PlaybackTimeline;
import app.playback.VdoInitParams;
import testing.Decoders;
import testing.Loopers;
import testing.SdkHost;
import testing.StandInRule;

/**
 * An app's screen with the SDK's player screen: it adds CalvaRixUIFragment with its controls
 * shown, sets the player listener, loads a clear URL, prints what happens, goes fullscreen and
 * back, and saves a picture of the screen paused with its controls.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerScreenExample {
    @Rule
    public final StandInRule standIn = new StandInRule();

    /**
     * Static because Robolectric constructs ScreenActivity itself. It must be set before
     * buildActivity, since onInitializationSuccess reads it.
     */
    static String url;

    public static class ScreenActivity extends AppCompatActivity implements PlayerProvider.InitializationListener, CalvaRixPlayer.PlaybackEventListener {
        CalvaRixUIFragment screen;
        CalvaRixPlayer player;
        boolean loaded;
        boolean ended;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // Set before super.onCreate so it applies. AppCompatActivity needs an AppCompat theme
            // to set its content view.
            setTheme(androidx.appcompat.R.style.Theme_AppCompat);
            super.onCreate(savedInstanceState);
            FrameLayout root = new FrameLayout(this);
            root.setId(1);
            setContentView(root);
            screen = new CalvaRixUIFragment();
            Bundle args = new Bundle();
            // Asks the fragment for its controls, which the saved picture is meant to show.
            args.putBoolean("showControls", true);
            screen.setArguments(args);
            // commitNow adds the fragment before returning, so the listener calls that follow
            // reach an attached fragment.
            getSupportFragmentManager().beginTransaction().add(1, screen).commitNow();
            screen.setUiListener(fullscreen -> {
                System.out.println(fullscreen ? "fullscreen" : "inline");
                return true;
            });
        }

        @Override
        protected void onPostCreate(Bundle savedInstanceState) {
            super.onPostCreate(savedInstanceState);
            // Set after onCreate has finished and the fragment was committed there.
            screen.setPlayerListener(this);
        }

        @Override
        public void onInitializationSuccess(PlayerProvider provider, CalvaRixPlayer player, boolean wasRestored) {
            System.out.println("player created");
            this.player = player;
            player.addPlaybackEventListener(this);
            player.load(new VdoInitParams.Builder().setPlaybackInfo(url, null).build());
        }

        @Override public void onInitializationFailure(PlayerProvider provider, PlayerError error) { System.out.println("player not created: " + error.errorMsg); }
        @Override public void onInitializationDeferred() {}
        @Override public void onLoading(VdoInitParams params) { System.out.println("loading " + url); }
        /**
         * The wait in the test polls this flag before it pauses and takes the picture.
         */
        @Override public void onLoaded(VdoInitParams params) { System.out.println("loaded, duration " + player.getDuration() + " ms"); loaded = true; }
        @Override public void onProgress(long position) { System.out.println("progress " + position + " ms"); }
        @Override public void onMediaEnded(VdoInitParams params) { System.out.println("ended at " + player.getCurrentPosition() + " ms"); ended = true; }
        @Override public void onLoadError(VdoInitParams params, PlayerError error) { System.out.println("load error " + error.code + ": " + error.errorMsg); ended = true; }
        @Override public void onError(VdoInitParams params, PlayerError error) { System.out.println("error " + error.code + ": " + error.errorMsg); ended = true; }
        @Override public void onPlayerStateChanged(boolean playWhenReady, int state) {}
        @Override public void onPlayerOptionReady(PlayerOption option) {}
        @Override public void onBufferUpdate(long position) {}
        @Override public void onTimelineChanged(PlaybackTimeline timeline, int reason) {}
        @Override public void onPlaybackSpeedChanged(float speed) {}
        @Override public void onTracksChanged(MediaTrack2[] available, MediaTrack2[] selected) {}
    }

    @Test
    public void showThePlayerScreen() throws Exception {
        // the app's part: WorkManager as an app initialises it
        SdkHost.start(RuntimeEnvironment.getApplication());
        // a phone's AAC decoder, which Robolectric lacks
        Decoders.register();
        url = standIn.baseUrl() + "/files/lecture/manifest.mpd";
        ScreenActivity activity = Robolectric.buildActivity(ScreenActivity.class).setup().get();
        Loopers.idleUntil(() -> activity.loaded);
        // Pauses so the picture shows a still, paused frame with its controls.
        activity.player.setPlayWhenReady(false);
        activity.screen.enterFullscreen();
        activity.screen.exitFullscreen();
        ((CalvaRixControlView) activity.findViewById(sdk.R.id.player_control_view)).showControls();

        View view = activity.getWindow().getDecorView();
        // A fixed 640×480 layout, so the picture's size doesn't depend on the emulated display.
        // The bitmap below must have the same size.
        view.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 640, 480);
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // try-with-resources closes the stream; the target directory must already exist.
        try (OutputStream out = new FileOutputStream(new File("target/player-screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/player-screen.png");
        // Seeks near the end and plays, so onMediaEnded ends the wait soon. The same manifest
        // reports a duration of 29952 ms in FlutterPluginTest, which leaves 1952 ms.
        activity.player.seekTo(28000);
        activity.player.setPlayWhenReady(true);
        Loopers.idleUntil(() -> activity.ended);
    }
}
