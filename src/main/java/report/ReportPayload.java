package report;

import org.json.JSONException;
import org.json.JSONObject;

/** A feedback report; its string form is the JSON body that is posted. */
public class ReportPayload {
    private final String playbackInfo;
    private final DeviceInfo deviceInfo;
    private final AppInfo appInfo;

    public ReportPayload(String playbackInfo, DeviceInfo deviceInfo, AppInfo appInfo) {
        this.playbackInfo = playbackInfo;
        this.deviceInfo = deviceInfo;
        this.appInfo = appInfo;
    }

    @Override
    public String toString() {
        try {
            // playbackInfo appears both here and inside "device".
            return new JSONObject()
                    .put("playbackInfo", playbackInfo)
                    .put("device", deviceInfo.toJson())
                    .put("app", appInfo.toJson())
                    .toString();
        } catch (JSONException e) {
            // Any JSONException becomes an empty object, so toString never throws for JSON
            // reasons.
            return "{}";
        }
    }
}
