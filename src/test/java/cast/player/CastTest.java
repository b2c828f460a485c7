package cast.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.util.Base64;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import app.playback.VdoInitParams;
import dash.Logger;
import testing.Loopers;
import testing.StandInRule;
import vdo.player.PlayerTest;

/** Casting a catalog video to the stand-in receiver through CastCalvaRix. */
@RunWith(RobolectricTestRunner.class)
public class CastTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    private CastContext cast;

    @Before
    public void connect() {
        cast = CastContext.getSharedInstance(RuntimeEnvironment.getApplication());
        // Each test starts with a connected cast session, so CastCalvaRix finds a receiver.
        cast.getSessionManager().startSession(new Intent().putExtra(Intent.EXTRA_TITLE, "Living room"));
    }

    /**
     * The listener is added before load so "loaded" cannot be missed. The wait also ends on an
     * error, so error cases return too.
     */
    private PlayerTest.Events load(CastCalvaRix player, VdoInitParams params) throws InterruptedException {
        PlayerTest.Events events = new PlayerTest.Events();
        player.addPlaybackEventListener(events);
        player.load(params);
        Loopers.idleUntil(() -> events.seen.contains("loaded") || events.error != null);
        return events;
    }

    @Test
    public void aCatalogVideoIsLoadedOnTheReceiverAndItsControlsActThere() throws Exception {
        CastCalvaRix player = new CastCalvaRix(cast);
        // The encoded id is what the receiver later gets back as playbackInfo.
        VdoInitParams params = VdoInitParams.ofToken("otp-1", Logger.encodeVideoId("lecture-1"));
        PlayerTest.Events events = load(player, params);
        // On the receiver only "loaded" is reported, with no "loading" before it.
        assertEquals(Arrays.asList("loaded"), events.seen);

        RemoteMediaClient receiver = cast.getSessionManager().getCurrentCastSession().getRemoteMediaClient();
        MediaInfo item = receiver.getMediaInfo();
        assertEquals(standIn.baseUrl() + "/files/lecture/manifest.mpd", item.getContentId());
        assertEquals("application/dash+xml", item.getContentType());
        assertEquals("Lecture 1", item.getMetadata().getString(MediaMetadata.KEY_TITLE));
        assertEquals(Arrays.asList("en", "hi"), Arrays.asList(item.getMediaTracks().stream().map(MediaTrack::getLanguage).toArray()));
        JSONObject custom = item.getCustomData();
        assertEquals(params.videoId, custom.getString("playbackInfo"));
        assertEquals("Lecture 1", new JSONObject(custom.getString("meta")).getString("title"));
        // the licence template gets the otp and playbackInfo in its :authToken place
        String licenseUrl = custom.getString("licenseUrl");
        // The token after "/wv/" is URL-safe Base64 of JSON; the +4 skips the "/wv/" itself.
        JSONObject token = new JSONObject(new String(Base64.decode(licenseUrl.substring(licenseUrl.indexOf("/wv/") + 4),
                Base64.URL_SAFE)));
        assertEquals("otp-1", token.getString("otp"));
        assertEquals(params.videoId, token.getString("playbackInfo"));

        // The duration, in milliseconds, is reported from the receiver's item.
        assertEquals(30000, player.getDuration());
        player.setPlayWhenReady(false);
        assertTrue(receiver.isPaused());
        player.seekTo(12000);
        // While paused, the position read right after a seek equals its target.
        assertEquals(12000, player.getCurrentPosition());
        player.setPlayWhenReady(true);
        // Once playing again, a progress event shows the position has moved past the seek.
        Loopers.idleUntil(() -> events.seen.contains("progress"));
        assertTrue(player.getCurrentPosition() > 12000);
    }

    @Test
    public void theItemAlreadyOnTheReceiverIsAdoptedWithoutAFetch() throws Exception {
        VdoInitParams params = VdoInitParams.ofToken("otp-1", Logger.encodeVideoId("lecture-1"));
        load(new CastCalvaRix(cast), params);
        // With the server stopped, adopting must work from the receiver's item alone.
        standIn.server().stop();

        CastCalvaRix second = new CastCalvaRix(cast);
        // Adoption succeeds only when the receiver's item belongs to the same video; another
        // video's params give false.
        assertTrue(second.adoptRemoteItem(params));
        assertEquals("lecture-1", second.getMediaInfo().descriptor);
        assertFalse(second.adoptRemoteItem(VdoInitParams.ofToken("otp-1", Logger.encodeVideoId("course-1"))));
    }

    @Test
    public void anUnknownVideoReachesTheListenerAsTheMetaError() throws Exception {
        PlayerTest.Events events = load(new CastCalvaRix(cast), VdoInitParams.ofToken("otp-1", Logger.encodeVideoId("no-such-video")));
        // An unknown id reaches the listener as an error carrying this code, not as a thrown
        // exception.
        assertEquals(5122, events.error.code);
    }
}
