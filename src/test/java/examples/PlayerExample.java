package examples;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.ralronia.aegis.player.CalvaRixSupportFragment;
import com.ralronia.aegis.player.a_2;
import com.ralronia.aegis.player.b_2;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.model.MediaTrack2;
import app.model.PlayerError;
import app.model.PlayerOption;
import app.playback.PlaybackTimeline;
import app.playback.VdoInitParams;
import dash.Logger;
import testing.Decoders;
import testing.Loopers;
import testing.StandInRule;

/**
 * An app screen that adds the player fragment, plays a clear URL (or streams a catalog video by
 * otp and playbackInfo) and prints the player's events.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {

    public static class PlayerActivity extends FragmentActivity implements a_2.a_3, b_2.a_2 {
        static VdoInitParams params;
        b_2 player;
        boolean ended;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout root = new FrameLayout(this);
            root.setId(1);
            setContentView(root);
            CalvaRixSupportFragment fragment = new CalvaRixSupportFragment();
            getSupportFragmentManager().beginTransaction().add(1, fragment).commitNow();
            fragment.D(this);
        }

        @Override
        public void k(a_2 provider, b_2 player, boolean wasRestored) {
            System.out.println("player created");
            this.player = player;
            player.O(this);
            player.S(params);
        }

        @Override
        public void o(a_2 provider, PlayerError error) {
            System.out.println("player not created: " + error.errorMsg);
        }

        @Override
        public void f() {
        }

        @Override
        public void a(VdoInitParams params) {
            System.out.println("ended at " + player.T() + " ms");
            ended = true;
        }

        @Override
        public void b(long position) {
            System.out.println("progress " + position + " ms");
            if (!player.l()) {
                player.J();
            }
        }

        @Override
        public void c(PlayerOption playerOption) {
        }

        @Override
        public void d(long bufferedPosition) {
        }

        @Override
        public void e(PlaybackTimeline timeline, int reason) {
        }

        @Override
        public void g(VdoInitParams params) {
            System.out.println("loaded, duration " + player.c() + " ms");
            player.h(500);
            System.out.println("seek to 500 ms: position " + player.T() + " ms");
        }

        @Override
        public void h(VdoInitParams params) {
            System.out.println("loading " + (params.description != null ? params.description : params.videoId));
        }

        @Override
        public void j(VdoInitParams params, PlayerError error) {
            System.out.println("load error " + error.code + ": " + error.errorMsg);
            ended = true;
        }

        @Override
        public void l(float speed) {
        }

        @Override
        public void m(MediaTrack2[] tracks, MediaTrack2[] selectedTracks) {
        }

        @Override
        public void n(VdoInitParams params, PlayerError error) {
            System.out.println("error " + error.code + ": " + error.errorMsg);
            ended = true;
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        }
    }

    @Rule
    public final StandInRule standIn = new StandInRule();

    @Test
    public void playClearUrl() throws Exception {
        PlayerActivity.params = new VdoInitParams.Builder().setPlaybackInfo(standIn.baseUrl() + "/files/tone.wav", null)
                .setShowControls(false).build();
        ActivityController<PlayerActivity> screen = Robolectric.buildActivity(PlayerActivity.class).setup();
        Loopers.idleUntil(() -> screen.get().ended);
        screen.pause().stop().destroy();
    }

    /** The Widevine video's licence request goes to the stand-in licence server, which refuses it. */
    @Test
    public void streamByOtp() throws Exception {
        Decoders.register();
        PlayerActivity.params = VdoInitParams.ofToken("otp-1", Logger.encodeVideoId("seminar-1"));
        ActivityController<PlayerActivity> screen = Robolectric.buildActivity(PlayerActivity.class).setup();
        Loopers.idleUntil(() -> screen.get().ended);
        screen.pause().stop().destroy();
    }
}
