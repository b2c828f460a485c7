package report;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/** The device part of a feedback report, with the playback it concerns. */
public class DeviceInfo {
    private final String otp;
    private final String playbackInfo;

    public DeviceInfo(String otp, String playbackInfo) {
        this.otp = otp;
        this.playbackInfo = playbackInfo;
    }

    JSONObject toJson() throws JSONException {
        // A null otp or playbackInfo drops that key. The Build fields describe the device running
        // the code.
        return new JSONObject()
                .put("otp", otp)
                .put("playbackInfo", playbackInfo)
                .put("manufacturer", Build.MANUFACTURER)
                .put("model", Build.MODEL)
                .put("osVersion", Build.VERSION.RELEASE);
    }
}
