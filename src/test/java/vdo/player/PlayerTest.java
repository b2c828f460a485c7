package vdo.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;
import org.robolectric.RuntimeEnvironment;

import com.ralronia.aegis.player.CalvaRixSupportFragment;
import com.ralronia.aegis.player.PlayerProvider;
import com.ralronia.aegis.player.CalvaRixPlayer;
import com.ralronia.aegis.player.CalvaRixPlayerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.model.MediaTrack2;
import app.model.PlayerError;
import app.model.PlayerOption;
import app.offline.db.DbAdapter;
import app.playback.PlaybackTimeline;
import app.playback.VdoInitParams;
import captions.CaptionListener;
import captions.Cue;
import dash.Logger;
import prefs.Prefs;
import testing.Decoders;
import testing.Loopers;
import testing.StandInRule;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    @Rule
    public final StandInRule standIn = new StandInRule();

    private final Context context = RuntimeEnvironment.getApplication();

    /** Records the player's events as text. */
    public static class Events implements PlayerProvider.InitializationListener, CalvaRixPlayer.PlaybackEventListener {
        public final List<String> seen = new ArrayList<>();
        public CalvaRixPlayer player;
        public PlayerError error;

        /**
         * The listener is attached only here. player stays null until initialization succeeds.
         */
        public void onInitializationSuccess(PlayerProvider provider, CalvaRixPlayer player, boolean wasRestored) { this.player = player; player.addPlaybackEventListener(this); }
        public void onInitializationFailure(PlayerProvider provider, PlayerError error) { }
        public void onInitializationDeferred() { }
        public void onMediaEnded(VdoInitParams params) { seen.add("ended"); }
        /**
         * Only the first progress event is recorded, so the asserted event list does not depend on
         * how often progress ticks.
         */
        public void onProgress(long position) { if (!seen.contains("progress")) seen.add("progress"); }
        public void onPlayerOptionReady(PlayerOption playerOption) { }
        public void onBufferUpdate(long bufferedPosition) { }
        public void onTimelineChanged(PlaybackTimeline timeline, int reason) { }
        public void onLoaded(VdoInitParams params) { seen.add("loaded"); }
        public void onLoading(VdoInitParams params) { seen.add("loading"); }
        public void onLoadError(VdoInitParams params, PlayerError error) { this.error = error; seen.add("loadError"); }
        public void onPlaybackSpeedChanged(float speed) { }
        public void onTracksChanged(MediaTrack2[] tracks, MediaTrack2[] selectedTracks) { }
        public void onError(VdoInitParams params, PlayerError error) { this.error = error; seen.add("error"); }
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) { }
    }

    public static class Host extends FragmentActivity {
        final Events events = new Events();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout root = new FrameLayout(this);
            // The fragment is added to this id. commitNow attaches it before initialize is called.
            root.setId(1);
            setContentView(root);
            CalvaRixSupportFragment fragment = new CalvaRixSupportFragment();
            getSupportFragmentManager().beginTransaction().add(1, fragment).commitNow();
            fragment.initialize(events);
        }
    }

    private VdoInitParams.Builder clearUrl(String path) {
        return new VdoInitParams.Builder().setPlaybackInfo(standIn.baseUrl() + path, null);
    }

    private Events load(VdoInitParams params, String until) throws InterruptedException {
        Events events = new Events();
        // The next line uses events.player at once, so initialize must report success before it
        // returns.
        new CalvaRixPlayerView(context).initialize(events);
        events.player.load(params);
        // Any error also ends the wait, so a failed load returns early instead of timing out.
        Loopers.idleUntil(() -> events.seen.contains(until) || events.error != null);
        return events;
    }

    @Test
    public void theFragmentsPlayerPlaysAClearUrlToItsEnd() throws Exception {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        host.events.player.load(clearUrl("/files/tone.wav").setShowControls(false).build());
        Loopers.idleUntil(() -> host.events.seen.contains("loaded"));
        // Progress is awaited after the seek and before play.
        host.events.player.seekTo(1000);
        Loopers.idleUntil(() -> host.events.seen.contains("progress"));
        host.events.player.play();
        Loopers.idleUntil(() -> host.events.seen.contains("ended"));
        // Each event appears exactly once, in this order.
        assertEquals(List.of("loading", "loaded", "progress", "ended"), host.events.seen);
        // The file is three seconds long.
        assertEquals(3000, host.events.player.getDuration());
    }

    @Test
    public void controlsChangeWhatThePlayerReportsAndTheSpeedIsReapplied() throws Exception {
        Events events = load(clearUrl("/files/tone.wav").build(), "loaded");
        CalvaRixPlayer player = events.player;
        player.setPlayWhenReady(false);
        assertFalse(player.getPlayWhenReady());
        // While paused, the new position is reported at once.
        player.seekTo(300);
        assertEquals(300, player.getCurrentPosition());
        player.setPlaybackSpeed(1.5f);
        // The speed is saved to Prefs asynchronously.
        Loopers.idleUntil(() -> Prefs.getInstance().getSpeed(context) == 1.5f);
        MediaTrack2[] tracks = player.getAvailableTracks();
        assertEquals(1, tracks.length);
        player.selectTracks(tracks);
        assertEquals(tracks[0].id, player.getSelectedTracks()[0].id);

        // The query string makes a different URL. The speed must come back from Prefs, not from
        // the previous player.
        Events next = load(clearUrl("/files/tone.wav?again").build(), "loaded");
        assertEquals(1.5f, next.player.getPlaybackSpeed(), 0f);
        // a packed player refuses a load without failing
        ((PlayerDelegate) next.player).pack();
        next.player.load(clearUrl("/files/tone.wav?packed").build());
        // The packed player stays at position 0.
        assertEquals(0, next.player.getCurrentPosition());
    }

    @Test
    public void aSavedResumePositionIsUsedOnTheNextLoad() throws Exception {
        String url = standIn.baseUrl() + "/files/tone.wav";
        // The resume position is keyed by the MD5 hex of the URL and stored as the text "600".
        DbAdapter.getInstance(context).insertAutoResume(Logger.md5Hex(url), "600");
        Events events = load(new VdoInitParams.Builder().setPlaybackInfo(url, null).setShowControls(false).build(), "loaded");
        assertEquals(600, events.player.getCurrentPosition());
    }

    @Test
    public void failuresReachTheListenerAsTheSdksErrorCodes() throws Exception {
        Events missingFile = load(clearUrl("/files/missing.wav").build(), "loadError");
        // A missing file gives code 5112 with this exact message.
        assertEquals(5112, missingFile.error.code);
        assertEquals("network error, invalid request", missingFile.error.errorMsg);

        Events unknownVideo = load(VdoInitParams.ofVideoId("a.b.c", "no-such-video"), "loadError");
        assertEquals(5135, unknownVideo.error.code);
        // play after a load that built no player loads the item again
        unknownVideo.seen.clear();
        unknownVideo.error = null;
        unknownVideo.player.play();
        Loopers.idleUntil(() -> unknownVideo.error != null);
        assertEquals(List.of("loading", "loadError"), unknownVideo.seen);
    }

    @Test
    public void theAdbCheckRefusesUnlessTheParamsAllowIt() throws Exception {
        // With ADB enabled, setAllowDownload(false) makes the load fail with 1202.
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        Events refused = load(clearUrl("/files/tone.wav").setAllowDownload(false).build(), "error");
        assertEquals(1202, refused.error.code);

        // Default params load despite ADB being enabled. The query gives a distinct URL.
        Events allowed = load(clearUrl("/files/tone.wav?allowed").build(), "loaded");
        assertTrue(allowed.seen.contains("loaded"));
    }

    /** The cues the player's caption search finds, or its error. */
    private static Object search(CalvaRixPlayer player, String query) throws InterruptedException {
        // A one-element array lets the anonymous listener store its result.
        Object[] result = new Object[1];
        player.searchCaptions(query, new CaptionListener() {
            public void onCaptionsLoaded(List<Cue> cues) { result[0] = cues; }
            public void onCaptionError(CaptionListener.CaptionError error) { result[0] = error; }
        });
        Loopers.idleUntil(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void aChosenCaptionLanguageIsSavedAndReappliedAndTheSelectedCaptionIsSearched() throws Exception {
        // The lecture stream needs the AAC and AVC decoders, or the load fails.
        Decoders.register();
        VdoInitParams lecture = VdoInitParams.ofToken("otp-1", Logger.encodeVideoId("lecture-1")).toBuilder()
                .setShowControls(false).build();
        Events events = load(lecture, "loaded");
        // The default caption track has two cues that match "waves".
        assertEquals(2, ((List<?>) search(events.player, "waves")).size());

        MediaTrack2 hindi = Arrays.stream(events.player.getAvailableTracks()).filter(track -> "hi".equals(track.name)).findFirst().get();
        events.player.selectTracks(new MediaTrack2[]{hindi});
        // The chosen language is saved asynchronously.
        Loopers.idleUntil(() -> "hi".equals(Prefs.getInstance().getCaptionLanguage(context)));
        List<?> found = (List<?>) search(events.player, "तरंगों");
        assertEquals(1, found.size());
        assertEquals("आज हम तरंगों की बात करेंगे", ((Cue) found.get(0)).getText());

        // Loading the same params again must select the saved "hi" track.
        Events next = load(lecture, "loaded");
        assertTrue(Arrays.stream(next.player.getSelectedTracks()).anyMatch(track -> "hi".equals(track.name)));
    }

    @Test
    public void captionSearchWithoutASelectedCaptionSaysSo() throws Exception {
        Events events = load(clearUrl("/files/tone.wav").build(), "loaded");
        // A plain URL load selects no caption, so search reports CAPTION_NOT_SELECTED.
        assertEquals(CaptionListener.CaptionError.CAPTION_NOT_SELECTED, search(events.player, "hello"));
    }
}
