package report;

import org.json.JSONException;
import org.json.JSONObject;

/** What the viewer reports: the resolution seen and the feedback text. */
public class AppInfo {
    private final String resolution;
    private final String feedback;

    public AppInfo(String resolution, String feedback) {
        this.resolution = resolution;
        this.feedback = feedback;
    }

    JSONObject toJson() throws JSONException {
        // JSONObject.put with a null value removes the key, so a null field is left out.
        return new JSONObject().put("resolution", resolution).put("feedback", feedback);
    }
}
