package dash;

import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;

import androidx.media3.common.C;

import org.json.JSONException;
import org.json.JSONObject;

/** Reads what the device's Widevine CDM says of itself. */
final class DrmInfo {
    private DrmInfo() {}

    static JSONObject getSecurityInfo() throws UnsupportedSchemeException {
        MediaDrm mediaDrm = new MediaDrm(C.WIDEVINE_UUID);
        try {
            JSONObject info = new JSONObject();
            info.put("securityLevel", getSecurityLevel(mediaDrm));
            info.put("version", mediaDrm.getPropertyString(MediaDrm.PROPERTY_VERSION));
            return info;
        } catch (JSONException e) {
            // A JSON failure returns an empty object, never a partly filled one.
            return new JSONObject();
        } finally {
            // Released in finally so the MediaDrm is freed on every path out.
            mediaDrm.release();
        }
    }

    static String getSecurityLevel(MediaDrm mediaDrm) {
        // Any reported level other than exactly "L1" is given as "L3".
        return "L1".equals(mediaDrm.getPropertyString("securityLevel")) ? "L1" : "L3";
    }
}
