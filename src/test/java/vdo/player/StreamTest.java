package vdo.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.util.Base64;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.MediaSession;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionResult;

import com.google.common.util.concurrent.ListenableFuture;
import com.ralronia.aegis.player.internal.VdoPlaybackService;

import com.ralronia.aegis.player.CalvaRixPlayerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;

import app.playback.VdoInitParams;
import dash.Logger;
import standin.StandInServer;
import testing.Decoders;
import testing.Loopers;
import testing.StandInRule;

/**
 * Streaming by otp/playbackInfo and token/videoId: meta, tech choice, the licence request; the
 * media session's Stop command.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    @Before
    public void setUp() {
        Decoders.register();
    }

    /**
     * Each call builds a new view and player, then idles until either an error or the loaded event
     * arrives, so callers can read whichever outcome came from the returned events.
     */
    private PlayerTest.Events load(VdoInitParams params) throws InterruptedException {
        PlayerTest.Events events = new PlayerTest.Events();
        new CalvaRixPlayerView(RuntimeEnvironment.getApplication()).initialize(events);
        events.player.load(params);
        Loopers.idleUntil(() -> events.error != null || events.seen.contains("loaded"));
        return events;
    }

    @Test
    public void aWidevineVideosLicenceRequestIsSentAndItsRefusalReachesTheListener() throws Exception {
        // The video id travels encoded as playbackInfo and is decoded back from the licence
        // request below.
        PlayerTest.Events byOtp = load(VdoInitParams.ofToken("otp-1", Logger.encodeVideoId("seminar-1")));
        assertEquals(StandInServer.LICENCE_REFUSED, byOtp.error.code);
        assertEquals(StandInServer.LICENCE_REFUSED_MESSAGE, byOtp.error.errorMsg);
        // The refusal must end the load: no loaded event follows loadError.
        assertEquals(Arrays.asList("loading", "loadError"), byOtp.seen);

        PlayerTest.Events byJwt = load(VdoInitParams.ofVideoId("h.p.s", "seminar-1"));
        assertEquals(StandInServer.LICENCE_REFUSED, byJwt.error.code);

        // Requests are kept in arrival order: 0 is the otp load, 1 the jwt load made after it.
        JSONObject otpRequest = standIn.server().licenceRequests.get(0);
        assertEquals("otp-1", otpRequest.getString("otp"));
        assertEquals("seminar-1", Logger.decodeVideoId(otpRequest.getString("playbackInfo")));
        assertEquals("wv", otpRequest.getString("tech"));
        assertEquals("sdk.app", otpRequest.getString("packageName"));
        // no Play services here: the integrity token is skipped and why is said
        assertTrue(otpRequest.getBoolean("skippedIntegrity"));
        assertEquals(1271, otpRequest.getInt("attFailReason"));
        // the CDM's key request carries the content's pssh from the manifest
        byte[] keyRequest = Base64.decode(otpRequest.getString("licenseRequest"), Base64.DEFAULT);
        byte[] pssh = Base64.decode("AAAAMnBzc2gAAAAA7e+LqXnWSs6jyCfc1R0h7QAAABISEGxlY3R1cmUtMiB3aWRldmk=", Base64.DEFAULT);
        // Only the tail is compared: the key request must end with these pssh bytes, whatever
        // comes before them.
        assertArrayEquals(pssh, Arrays.copyOfRange(keyRequest, keyRequest.length - pssh.length, keyRequest.length));

        JSONObject jwtRequest = standIn.server().licenceRequests.get(1);
        assertEquals("h.p.s", jwtRequest.getString("jwt"));
        assertEquals("seminar-1", jwtRequest.getString("videoId"));
        // The jwt form sends jwt and videoId instead of otp.
        assertFalse(jwtRequest.has("otp"));
    }

    @Test
    public void hlsOnlyVideosEndInTheSdksErrorForASourceItCannotBuild() throws Exception {
        // Two pairs that get past the otp check both end in 6101; only the mismatched pair below
        // stops earlier, at 5122.
        assertEquals(6101, load(VdoInitParams.ofToken("talk-1-otp", Logger.encodeVideoId("talk-1"))).error.code);
        assertEquals(6101, load(VdoInitParams.ofToken("otp-1", Logger.encodeVideoId("talk-2"))).error.code);

        PlayerTest.Events wrongOtp = load(VdoInitParams.ofToken("otp-1", Logger.encodeVideoId("talk-1")));
        assertEquals(5122, wrongOtp.error.code);
        assertEquals("No video for this otp", wrongOtp.error.errorMsg);
    }

    @Test
    public void techListsTheDeviceCannotPlayAreRefused() throws Exception {
        // upload-1 fails with 1223 and lecture-1 narrowed to "hlse" fails with 1220, so the two
        // refusals stay distinguishable.
        assertEquals(1223, load(VdoInitParams.ofToken("otp-1", Logger.encodeVideoId("upload-1"))).error.code);
        VdoInitParams onlyHlse = VdoInitParams.ofToken("otp-1", Logger.encodeVideoId("lecture-1")).toBuilder()
                .setSubtitleLanguages(new String[]{"hlse"}).build();
        assertEquals(1220, load(onlyHlse).error.code);
    }

    @Test
    public void theMediaSessionsStopCommandStopsThePlayer() throws Exception {
        ServiceController<VdoPlaybackService> service = Robolectric.buildService(VdoPlaybackService.class).create();
        MediaSession session = service.get().onGetSession(null);
        ListenableFuture<MediaController> connecting =
                new MediaController.Builder(RuntimeEnvironment.getApplication(), session.getToken()).buildAsync();
        // get() is reached only once the future is done, so it does not block the test thread.
        Loopers.idleUntil(connecting::isDone);
        MediaController controller = connecting.get();
        controller.setMediaItem(MediaItem.fromUri(standIn.baseUrl() + "/files/tone.wav"));
        controller.prepare();
        // Stop is sent only after the player is ready, so the first command finds something to
        // stop.
        Loopers.idleUntil(() -> session.getPlayer().getPlaybackState() == Player.STATE_READY);

        ListenableFuture<SessionResult> stop =
                controller.sendCustomCommand(new SessionCommand("VDO_COMMAND_STOP", Bundle.EMPTY), Bundle.EMPTY);
        Loopers.idleUntil(stop::isDone);
        assertEquals(SessionResult.RESULT_SUCCESS, stop.get().resultCode);
        assertEquals(Player.STATE_IDLE, session.getPlayer().getPlaybackState());

        // nothing to stop now
        ListenableFuture<SessionResult> again =
                controller.sendCustomCommand(new SessionCommand("VDO_COMMAND_STOP", Bundle.EMPTY), Bundle.EMPTY);
        Loopers.idleUntil(again::isDone);
        // On an idle player the same command is answered NOT_SUPPORTED, not success.
        assertEquals(SessionResult.RESULT_ERROR_NOT_SUPPORTED, again.get().resultCode);
        controller.release();
        service.destroy();
    }
}
