package examples;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.ralronia.aegis.player.a_2;
import com.ralronia.aegis.player.b_2;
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

    static String url;

    public static class ScreenActivity extends AppCompatActivity implements a_2.a_3, b_2.a_2 {
        CalvaRixUIFragment screen;
        b_2 player;
        boolean loaded;
        boolean ended;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat);
            super.onCreate(savedInstanceState);
            FrameLayout root = new FrameLayout(this);
            root.setId(1);
            setContentView(root);
            screen = new CalvaRixUIFragment();
            Bundle args = new Bundle();
            args.putBoolean("showControls", true);
            screen.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(1, screen).commitNow();
            screen.setUiListener(fullscreen -> {
                System.out.println(fullscreen ? "fullscreen" : "inline");
                return true;
            });
        }

        @Override
        protected void onPostCreate(Bundle savedInstanceState) {
            super.onPostCreate(savedInstanceState);
            screen.setPlayerListener(this);
        }

        @Override
        public void k(a_2 provider, b_2 player, boolean wasRestored) {
            System.out.println("player created");
            this.player = player;
            player.O(this);
            player.S(new VdoInitParams.Builder().setPlaybackInfo(url, null).build());
        }

        @Override public void o(a_2 provider, PlayerError error) { System.out.println("player not created: " + error.errorMsg); }
        @Override public void f() {}
        @Override public void h(VdoInitParams params) { System.out.println("loading " + url); }
        @Override public void g(VdoInitParams params) { System.out.println("loaded, duration " + player.c() + " ms"); loaded = true; }
        @Override public void b(long position) { System.out.println("progress " + position + " ms"); }
        @Override public void a(VdoInitParams params) { System.out.println("ended at " + player.T() + " ms"); ended = true; }
        @Override public void j(VdoInitParams params, PlayerError error) { System.out.println("load error " + error.code + ": " + error.errorMsg); ended = true; }
        @Override public void n(VdoInitParams params, PlayerError error) { System.out.println("error " + error.code + ": " + error.errorMsg); ended = true; }
        @Override public void onPlayerStateChanged(boolean playWhenReady, int state) {}
        @Override public void c(PlayerOption option) {}
        @Override public void d(long position) {}
        @Override public void e(PlaybackTimeline timeline, int reason) {}
        @Override public void l(float speed) {}
        @Override public void m(MediaTrack2[] available, MediaTrack2[] selected) {}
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
        activity.player.g(false);
        activity.screen.enterFullscreen();
        activity.screen.exitFullscreen();
        ((CalvaRixControlView) activity.findViewById(sdk.R.id.player_control_view)).showControls();

        View view = activity.getWindow().getDecorView();
        view.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 640, 480);
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(new File("target/player-screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/player-screen.png");
        activity.player.h(28000);
        activity.player.g(true);
        Loopers.idleUntil(() -> activity.ended);
    }
}
