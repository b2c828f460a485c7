package subtitle;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

import app.model.TrackKey;
import app.offline.db.DashOptionsFetcher;
import app.playback.VdoInitParams;
import dash.Logger;
import fetch.MetaParser;

/** What a Cast load needs of the meta and of the init params. */
public final class MetaUtils {
    private MetaUtils() {}

    /** The video the meta describes, as the player reports it (type 1, streaming). */
    public static TrackKey parseVideoInfo(String meta, VdoInitParams params) throws UnsupportedEncodingException, JSONException {
        // The same meta string is parsed twice: MetaParser reads title and description, and the
        // raw JSON supplies the duration.
        MetaParser parser = new MetaParser(meta);
        // The duration is a string of whole seconds, so "90" gives 90000 ms. A non-numeric value
        // throws NumberFormatException, which is not among the declared exceptions.
        long durationMs = Long.parseLong(new JSONObject(meta).getString("duration")) * 1000;
        return new TrackKey(1, Logger.decodeVideoId(params.videoId), parser.getTitle(), parser.getDescription(), durationMs);
    }

    /** URL-safe Base64 of {"otp"|"jwt": token, "playbackInfo": ...}, for the licence URL. */
    public static String licenseParams(VdoInitParams params) throws UnsupportedEncodingException, JSONException {
        return DashOptionsFetcher.encodeTokenPayload(params.videoId, params.token);
    }

    /** Puts the parameters in the licence URL's ":authToken" place. */
    public static String appendLicenseParams(String licenseUrl, String licenseParams) {
        return Logger.replaceAuthToken(licenseUrl, licenseParams);
    }
}
