package app.playback.session;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;
import testing.Loopers;
import testing.StandInRule;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsSessionTest {
    @Rule
    public final StandInRule stand = new StandInRule();

    @Test
    public void playbackSessionIsCreatedAndPatchedByTheSdkCalls() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StandInServer server = stand.server();
        // The session is created on the server asynchronously, so wait for the server to hold its
        // id.
        AnalyticsSession session = PlaybackSessionManager.getInstance()
                .createSession(context, "lecture-1", "otp-1", "info-1", false, "player-1", false);
        Loopers.idleUntil(() -> server.sessions.containsKey(session.sessionId));
        // This is the server's own object. Later patches change it in place, which is why the wait
        // below polls it.
        JSONObject stored = server.sessions.get(session.sessionId);
        assertEquals("info-1", stored.getJSONObject("embedInfo").getString("playbackInfo"));

        session.addEvent("loaded", "{\"newSession\":true}");
        session.addBeat("{\"t\":3}");
        session.setUserIdAndTags("u-7", new String[]{"math"});
        session.setMediaInfo("lecture-1", "Lecture 1", 12, new String[]{"dash"});
        session.recordCoverage(6);
        // Removing the session does not drop the patches already made. The wait checks for media
        // and coverage, since either may arrive last.
        PlaybackSessionManager.getInstance().removeSession(session);
        Loopers.idleUntil(() -> stored.optJSONObject("media") != null && stored.optJSONObject("coverage") != null);

        assertEquals("loaded", stored.getJSONArray("events").getJSONObject(0).getString("name"));
        assertEquals(3, stored.getJSONArray("beats").getJSONObject(0).getInt("t"));
        assertEquals("u-7", stored.getString("userId"));
        assertEquals("math", stored.getJSONArray("tags").getString(0));
        assertEquals("Lecture 1", stored.getJSONObject("media").getString("title"));
        // The server records which kind of session was created.
        assertEquals("playback", server.sessionTypes.get(session.sessionId));
    }

    @Test
    public void downloadSessionSaysSo() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A session for offline playback is registered as a "download" session. It is closed so it
        // does not outlive the test.
        AnalyticsSession session = SessionFactory.createOfflinePlayer(context, "lecture-1", "db", "otp-1",
                SessionFactory.getViewerId(context), null, "d-1", "theme", false);
        Loopers.idleUntil(() -> stand.server().sessionTypes.containsValue("download"));
        session.close();
    }
}
