package examples;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.cast.framework.CastContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.model.MediaTrack2;
import app.model.PlayerError;
import app.model.PlayerOption;
import app.playback.PlaybackTimeline;
import app.playback.VdoInitParams;
import cast.player.CastCalvaRix;
import com.ralronia.aegis.player.CalvaRixPlayer;
import dash.Logger;
import testing.Loopers;
import testing.StandInRule;

/**
 * A sender: it connects to the stand-in receiver as the route dialog does, casts a catalog video
 * through CastCalvaRix, plays, seeks and pauses, and prints what the player reports.
 */
@RunWith(RobolectricTestRunner.class)
public class CastExample {
    @Rule
    public final StandInRule standIn = new StandInRule();

    private boolean loaded;
    private int progressReports;

    @Test
    public void castACatalogVideo() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The options come from the manifest's provider, the same as in CastScreensTest.
        CastContext cast = CastContext.getSharedInstance(context);
        System.out.println("receiver app " + cast.getCastOptions().getReceiverApplicationId());
        cast.getSessionManager().startSession(new Intent().putExtra(Intent.EXTRA_TITLE, "Living room"));
        System.out.println("connected to " + cast.getSessionManager().getCurrentCastSession().getCastDevice().getFriendlyName());

        CastCalvaRix player = new CastCalvaRix(cast);
        player.addPlaybackEventListener(new Printer());
        player.load(VdoInitParams.ofToken("otp-1", Logger.encodeVideoId("lecture-1")));
        Loopers.idleUntil(() -> loaded);
        System.out.println("on the receiver: " + cast.getSessionManager().getCurrentCastSession()
                .getRemoteMediaClient().getMediaInfo().getContentId() + ", duration " + player.getDuration() + " ms");

        player.setPlayWhenReady(true);
        // At least two progress reports show playback moving before the seek.
        Loopers.idleUntil(() -> progressReports >= 2);
        player.seekTo(20000);
        System.out.println("seek to 20000 ms: position " + player.getCurrentPosition() + " ms");
        player.setPlayWhenReady(false);
        System.out.println("paused: playWhenReady " + player.getPlayWhenReady() + ", position " + player.getCurrentPosition() + " ms");
        player.release();
    }

    /**
     * Not static, because it sets the outer test's loaded and progressReports.
     */
    private class Printer implements CalvaRixPlayer.PlaybackEventListener {
        @Override public void onLoaded(VdoInitParams params) { System.out.println("loaded"); loaded = true; }
        @Override public void onLoading(VdoInitParams params) { System.out.println("loading"); }
        @Override public void onProgress(long position) { System.out.println("progress " + position + " ms"); progressReports++; }
        @Override public void onPlayerStateChanged(boolean playWhenReady, int state) {
            System.out.println("state " + state + ", playWhenReady " + playWhenReady);
        }
        @Override public void onLoadError(VdoInitParams params, PlayerError error) { System.out.println("load error " + error.code + ": " + error.errorMsg); }
        @Override public void onError(VdoInitParams params, PlayerError error) { System.out.println("error " + error.code + ": " + error.errorMsg); }
        @Override public void onMediaEnded(VdoInitParams params) { System.out.println("ended"); }
        /**
         * The interface requires every callback, so the unused ones are left empty.
         */
        @Override public void onPlayerOptionReady(PlayerOption option) {}
        @Override public void onBufferUpdate(long position) {}
        @Override public void onTimelineChanged(PlaybackTimeline timeline, int reason) {}
        @Override public void onPlaybackSpeedChanged(float speed) {}
        @Override public void onTracksChanged(MediaTrack2[] available, MediaTrack2[] selected) {}
    }
}
