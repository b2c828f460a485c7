package examples;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.ralronia.aegis.player.CalvaRixSupportFragment;
import com.ralronia.aegis.player.PlayerProvider;
import com.ralronia.aegis.player.CalvaRixPlayer;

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

    public static class PlayerActivity extends FragmentActivity implements PlayerProvider.InitializationListener, CalvaRixPlayer.PlaybackEventListener {
        /**
         * Static because Robolectric constructs the activity itself. Each test sets it before
         * buildActivity, and onInitializationSuccess reads it.
         */
        static VdoInitParams params;
        CalvaRixPlayer player;
        boolean ended;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout root = new FrameLayout(this);
            // The container id that the fragment transaction below adds to; both must stay the
            // same.
            root.setId(1);
            setContentView(root);
            CalvaRixSupportFragment fragment = new CalvaRixSupportFragment();
            // commitNow adds the fragment before returning, so initialize runs on an attached
            // fragment.
            getSupportFragmentManager().beginTransaction().add(1, fragment).commitNow();
            fragment.initialize(this);
        }

        @Override
        public void onInitializationSuccess(PlayerProvider provider, CalvaRixPlayer player, boolean wasRestored) {
            System.out.println("player created");
            this.player = player;
            player.addPlaybackEventListener(this);
            // Loaded from the success callback, since the player only exists from here on.
            player.load(params);
        }

        @Override
        public void onInitializationFailure(PlayerProvider provider, PlayerError error) {
            System.out.println("player not created: " + error.errorMsg);
        }

        @Override
        public void onInitializationDeferred() {
        }

        @Override
        public void onMediaEnded(VdoInitParams params) {
            System.out.println("ended at " + player.getCurrentPosition() + " ms");
            ended = true;
        }

        @Override
        public void onProgress(long position) {
            System.out.println("progress " + position + " ms");
            // Each progress tick restarts playback if it is paused, so the media keeps going until
            // onMediaEnded.
            if (!player.getPlayWhenReady()) {
                player.play();
            }
        }

        @Override
        public void onPlayerOptionReady(PlayerOption playerOption) {
        }

        @Override
        public void onBufferUpdate(long bufferedPosition) {
        }

        @Override
        public void onTimelineChanged(PlaybackTimeline timeline, int reason) {
        }

        @Override
        public void onLoaded(VdoInitParams params) {
            System.out.println("loaded, duration " + player.getDuration() + " ms");
            player.seekTo(500);
            System.out.println("seek to 500 ms: position " + player.getCurrentPosition() + " ms");
        }

        @Override
        public void onLoading(VdoInitParams params) {
            // Params built from a URL may have no description; the videoId is printed instead.
            System.out.println("loading " + (params.description != null ? params.description : params.videoId));
        }

        @Override
        public void onLoadError(VdoInitParams params, PlayerError error) {
            System.out.println("load error " + error.code + ": " + error.errorMsg);
            // Errors also set ended, so the wait in each test stops on any outcome rather than
            // only on the media's end.
            ended = true;
        }

        @Override
        public void onPlaybackSpeedChanged(float speed) {
        }

        @Override
        public void onTracksChanged(MediaTrack2[] tracks, MediaTrack2[] selectedTracks) {
        }

        @Override
        public void onError(VdoInitParams params, PlayerError error) {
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
        // setup runs create, start and resume, which adds the fragment and starts initialisation.
        ActivityController<PlayerActivity> screen = Robolectric.buildActivity(PlayerActivity.class).setup();
        Loopers.idleUntil(() -> screen.get().ended);
        // Tears the activity down in lifecycle order, so the fragment and its player go through
        // their own teardown.
        screen.pause().stop().destroy();
    }

    /** The Widevine video's licence request goes to the stand-in licence server, which refuses it. */
    @Test
    public void streamByOtp() throws Exception {
        // Registers a phone's AAC decoder, which Robolectric lacks, before the catalog video is
        // played.
        Decoders.register();
        PlayerActivity.params = VdoInitParams.ofToken("otp-1", Logger.encodeVideoId("seminar-1"));
        ActivityController<PlayerActivity> screen = Robolectric.buildActivity(PlayerActivity.class).setup();
        Loopers.idleUntil(() -> screen.get().ended);
        screen.pause().stop().destroy();
    }
}
