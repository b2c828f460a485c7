package fetch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import dash.Logger;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.Loopers;
import testing.StandInRule;

@RunWith(RobolectricTestRunner.class)
public class MetaFetcherTest {
    @Rule
    public final StandInRule server = new StandInRule();
    /**
     * Set from the fetcher's callbacks, possibly on another thread. It holds {code, body} on
     * success or {code, error} on failure.
     */
    private final AtomicReference<Object[]> result = new AtomicReference<>();


    /**
     * One fetch per test: result is never cleared, so a second call would return the first answer
     * at once.
     */
    private Object[] fetch(String id) throws InterruptedException {
        new MetaFetcher(RuntimeEnvironment.getApplication()).start(
                "https://dev.ralronia.com/api/meta/" + id, "en", "tag", new MetaFetcher.Listener() {
                    @Override
                    public void onSuccess(Object tag, int code, String body, long ms, String url, String language) {
                        result.set(new Object[]{code, body});
                    }

                    @Override
                    public void onFailure(Object tag, int code, String error, Throwable t, String url, String language) {
                        result.set(new Object[]{code, error});
                    }

                    // Retries leave result unset; only success or failure ends the wait.
                    @Override
                    public void onRetry(Object tag, int code, String url, boolean http2) {
                    }
                });
        Loopers.idleUntil(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void catalogVideoMetaIsFetchedAndParsed() throws Exception {
        Object[] answer = fetch("lecture-1");
        assertEquals(200, answer[0]);
        MetaParser parser = new MetaParser((String) answer[1]);
        assertEquals("Lecture 1", parser.getTitle());
        assertEquals("dash", parser.getTechs()[0]);
        assertEquals(server.baseUrl() + "/files/lecture/manifest.mpd", parser.getManifestUrl("dash"));
        assertEquals("en", parser.parseCaptions(new java.util.ArrayList<>()).get(0).getLang());
        assertEquals("hi", parser.getLanguage().getLanguageKey());
        assertTrue(parser.isTokenInUrl("dash"));
        // The third playback speed option must be exactly 1.5, since a delta of 0.0 allows no
        // rounding.
        assertEquals(1.5, parser.createPlayerConfig("lecture-1", new java.util.HashMap())
                .getPlayerConfig().getOptions().getPlaybackSpeedOptions().get(2), 0.0);
    }

    @Test
    public void unknownVideoFailsAtOnceWithTheServersMessage() throws Exception {
        Object[] answer = fetch("no-such-video");
        // A 404 arrives through onFailure, and Logger.getErrorMessage reduces its error text to
        // the server's message.
        assertEquals(404, answer[0]);
        assertEquals("No video with id no-such-video", Logger.getErrorMessage((String) answer[1]));
    }
}
