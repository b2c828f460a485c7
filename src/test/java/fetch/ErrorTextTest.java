package fetch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import app.model.PlayerError;

import dash.SpecStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testing.Loopers;
import testing.StandInRule;
import vdo.player.util.ErrorMessageCatalog;

@RunWith(RobolectricTestRunner.class)
public class ErrorTextTest {
    @Rule
    public final StandInRule server = new StandInRule();


    @Test
    public void builtInTextsAndTheirOrder() {
        // 9999 gets the plain fallback text "error".
        assertEquals("error getting meta, invalid request", ErrorMessages.getErrorMessage(5122));
        assertEquals("permission denied", ErrorMessages.getErrorMessage(2013));
        assertEquals("error", ErrorMessages.getErrorMessage(9999));
        // buildUserMessage prefixes the code and uses the built-in text for 5155, not the message
        // "x" passed in.
        assertEquals("Error: 5155. License url failure.", new PlayerError(5155, "x", 0).buildUserMessage());
    }

    @Test
    public void downloadedCatalogReplacesTheBuiltInText() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The hash h1 given here is the one the store keeps, as checked below.
        SpecMeta hindi = new SpecMeta("hi", "Hindi", "hi", 0, "h1");
        new LanguageFetcher(context).fetch(hindi);
        // The fetch runs in the background, so this waits until the store holds the Hindi entry.
        Loopers.idleUntil(() -> SpecStore.getInstance(context).getLanguage("hi") != null);

        assertEquals("वीडियो नहीं मिला", ErrorMessages.getErrorMessage(5135));
        // 2013 still reads the built-in English text after the download.
        assertEquals("permission denied", ErrorMessages.getErrorMessage(2013));
        assertEquals("h1", SpecStore.getInstance(context).getLanguage("hi").getHash());
        // the download's worker thread ended with it
        Loopers.assertThreadsEnded("DF");
        // a retryable code reads the catalog's strings; another shows its own message
        assertEquals("त्रुटि हुई: 6130 फिर से कोशिश करें", new PlayerError(6130, "m", 0).buildUserMessage());
        assertEquals("त्रुटि हुई: 1299 raw", new PlayerError(1299, "raw", 0).buildUserMessage());

        // a later start loads the stored catalog for the language without a download
        ErrorMessageCatalog.getInstance(context).loadMessages(context, "{\"errors\":{}}");
        ErrorMessageCatalog.getInstance(context).load(context, null, "hi");
        assertEquals("वीडियो नहीं मिला", ErrorMessages.getErrorMessage(5135));
    }
}
