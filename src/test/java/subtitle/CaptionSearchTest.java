package subtitle;

import static org.junit.Assert.assertEquals;

import app.model.Caption;

import captions.CaptionListener;
import captions.Cue;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.Loopers;
import testing.StandInRule;

@RunWith(RobolectricTestRunner.class)
public class CaptionSearchTest {
    @Rule
    public final StandInRule server = new StandInRule();


    /**
     * The callback may arrive on another thread. The AtomicReference makes its result visible to
     * this thread, which polls until one callback has set it.
     */
    private Object search(String url, String query) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        new CaptionSearch().search(new Caption(url, "en", "English", true, null), query, new CaptionListener() {
            @Override
            public void onCaptionsLoaded(List<Cue> cues) {
                result.set(cues);
            }

            @Override
            public void onCaptionError(CaptionError error) {
                result.set(error);
            }
        });
        Loopers.idleUntil(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void searchFindsCuesByPrefixOfTheServersWebVtt() throws Exception {
        // The query's case differs from the cue text ("today" against "Today"), and the cue still
        // matches.
        List<?> hits = (List<?>) search(server.baseUrl() + "/files/lecture/en.vtt", "today");
        assertEquals(1, hits.size());
        Cue cue = (Cue) hits.get(0);
        assertEquals("Today we talk about waves", cue.getText());
        // Cue times are in milliseconds.
        assertEquals(4000, cue.getStartTime());
        assertEquals(8000, cue.getEndTime());
        // A query that matches nothing gives an empty list, not an error.
        assertEquals(0, ((List<?>) search(server.baseUrl() + "/files/lecture/en.vtt", "energy")).size());
    }

    @Test
    public void failuresAreReportedByKind() throws Exception {
        // The .invalid top-level domain never resolves, so this fails at the network step.
        assertEquals(CaptionListener.CaptionError.NETWORK_ERROR, search("https://no-such-host.invalid/en.vtt", "a"));
        // A missing file on a reachable server is reported as a parse failure, not a network
        // error.
        assertEquals(CaptionListener.CaptionError.UNABLE_TO_PARSE_CAPTION_FILE,
                search(server.baseUrl() + "/files/lecture/missing.vtt", "a"));
        AtomicReference<Object> result = new AtomicReference<>();
        new CaptionSearch().search(null, "a", new CaptionListener() {
            @Override
            public void onCaptionsLoaded(List<Cue> cues) {
            }

            @Override
            public void onCaptionError(CaptionError error) {
                result.set(error);
            }
        });
        // Checked without idling any looper: a null caption is reported before search returns.
        assertEquals(CaptionListener.CaptionError.CAPTION_NOT_SELECTED, result.get());
    }
}
