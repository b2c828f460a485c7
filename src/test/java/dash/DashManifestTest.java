package dash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DashManifestTest {
    private static final String MPD = "<MPD profiles=\"urn:mpeg:dash:profile:isoff-on-demand:2011\"><Period>"
            + "<AdaptationSet><Representation id=\"a\"><BaseURL>https://cdn.example/a.mp4</BaseURL>"
            + "</Representation></AdaptationSet></Period></MPD>";

    private static String meta(boolean tokenInUrl, String mpd) throws Exception {
        JSONObject dash = new JSONObject().put("pathName", "media/lecture").put("tokenInUrl", tokenInUrl);
        // The MPD travels base64-encoded in mediaString.
        dash.put("mediaString", Base64.getEncoder().encodeToString(mpd.getBytes(StandardCharsets.UTF_8)));
        return new JSONObject().put("dash", dash)
                .put("altHosts", new JSONArray().put("cdn-a.example").put("cdn-b.example")).toString();
    }

    private static String written(Uri uri) throws Exception {
        return new String(Files.readAllBytes(new File(uri.getPath()).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void manifestGetsDvbProfileAltHostsAndToken() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Uri uri = DashManifest.createDashUri(context, "lecture-1", meta(true, MPD), "t0k");

        // The manifest is written to filesDir as "<videoId>.mpd".
        assertEquals(new File(context.getFilesDir(), "lecture-1.mpd").getPath(), uri.getPath());
        String mpd = written(uri);
        // The DVB profile is appended to the existing profiles, comma-separated.
        assertTrue(mpd.contains("isoff-on-demand:2011,urn:dvb:dash:profile:dvb-dash:2014"));
        int first = mpd.indexOf("<BaseURL dvb:priority=\"1\">https://cdn-a.example/media/lecture/</BaseURL>");
        int second = mpd.indexOf("<BaseURL dvb:priority=\"2\">https://cdn-b.example/media/lecture/</BaseURL>");
        // The alt-host BaseURLs come before <Period>, at MPD level, and in priority order.
        assertTrue(first > 0 && second > first && second < mpd.indexOf("<Period>"));
        // The token is added as a query to the representation's own BaseURL.
        assertTrue(mpd.contains("<BaseURL>https://cdn.example/a.mp4?token=t0k</BaseURL>"));
    }

    @Test
    public void tokenStaysOffUnlessTheMetaAsksAndAnEmptyMediaStringGivesNoManifest() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(written(DashManifest.createDashUri(context, "v2", meta(false, MPD), "t0k"))
                .contains("<BaseURL>https://cdn.example/a.mp4</BaseURL>"));
        // An empty token is treated the same as tokenInUrl false.
        assertTrue(written(DashManifest.createDashUri(context, "v3", meta(true, MPD), ""))
                .contains("<BaseURL>https://cdn.example/a.mp4</BaseURL>"));
        // An empty mediaString gives null and no file.
        assertNull(DashManifest.createDashUri(context, "v4", meta(true, ""), "t0k"));
        // a representation with a segment template and no BaseURL of its own
        String template = MPD.replace("<BaseURL>https://cdn.example/a.mp4</BaseURL>", "<SegmentTemplate media=\"a-$Number$.m4s\"/>");
        // The alt-host BaseURLs are still added when the representation has none of its own.
        assertTrue(written(DashManifest.createDashUri(context, "v5", meta(true, template), "t0k"))
                .contains("<BaseURL dvb:priority=\"1\">https://cdn-a.example/media/lecture/</BaseURL>"));
    }
}
