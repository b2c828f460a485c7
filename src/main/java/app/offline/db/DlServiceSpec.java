/*
 * Holds a download's service parameters as an ordered list of string key/value pairs under "dss."
 * keys. The list can be built, written to and read from a Parcel, or turned to and from a JSON
 * object. Builder fills nine fixed keys, collects poster positions as "h_<index>" entries, and
 * build appends them as a JSON string under "dss.pos". fromPayload reads that JSON from the string
 * field "dlspec" in a media3 Download's request data.
 */
package app.offline.db;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import dash.Logger;


import androidx.media3.exoplayer.offline.Download;

import java.nio.charset.StandardCharsets;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class DlServiceSpec implements Parcelable {
    /**
     * Order follows insertion; getParam returns the first entry whose key matches.
     */
    public final List<Param> entries;

    public static final class Param {
        public final String key;
        public final String value;

        Param(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    public static class Builder {
        private final ArrayList<Param> params = new ArrayList<>();
        /**
         * Keys like "h_2" map to poster URLs; adding the same index again overwrites the earlier
         * URL.
         */
        private final JSONObject positions = new JSONObject();

        public Builder(String mid, String loc, String type, String meta, String manf, String lic, String fbservers, String lictokenparams, String dlopts) {
            params.add(new Param("dss.mid", mid));
            params.add(new Param("dss.loc", loc));
            params.add(new Param("dss.type", type));
            params.add(new Param("dss.meta", meta));
            params.add(new Param("dss.manf", manf));
            params.add(new Param("dss.lic", lic));
            params.add(new Param("dss.fbservers", fbservers));
            params.add(new Param("dss.lictokenparams", lictokenparams));
            params.add(new Param("dss.dlopts", dlopts));
        }

        public Builder addPosition(int index, String posterUrl) throws JSONException {
            // A negative index or a null or empty URL is skipped without error, and the builder is
            // still returned for chaining.
            if (index >= 0 && !Logger.isNullOrEmpty(posterUrl)) {
                positions.put("h_" + index, posterUrl);
            }
            return this;
        }

        public DlServiceSpec build() {
            String posJson = positions.toString();
            // e.g. positions {"h_0":"a.jpg"} are stored as the string "{\"h_0\":\"a.jpg\"}", not
            // as a nested object.
            params.add(new Param("dss.pos", posJson));
            return new DlServiceSpec(params);
        }
    }

    private DlServiceSpec(List<Param> params) {
        entries = params;
    }

    public static final Creator<DlServiceSpec> CREATOR = new Creator<DlServiceSpec>() {
        @Override
        public DlServiceSpec createFromParcel(Parcel source) {
            return new DlServiceSpec(source);
        }

        @Override
        public DlServiceSpec[] newArray(int size) {
            return new DlServiceSpec[size];
        }
    };

    /**
     * Reads the layout that writeToParcel writes: an entry count, then key and value strings in
     * turn.
     */
    private DlServiceSpec(Parcel in) {
        int count = in.readInt();
        entries = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            String key = in.readString();
            String value = in.readString();
            entries.add(new Param(key, value));
        }
    }

    /**
     * The request data is decoded as UTF-8 JSON, and each failed step is logged and leaves its
     * result null. A failure in fromJson is also logged as a crash and gives null instead of an
     * exception.
     */
    public static DlServiceSpec fromPayload(Download cacheEntry, Context context) {
        JSONObject json = null;
        try {
            json = new JSONObject(new String(cacheEntry.request.data, StandardCharsets.UTF_8));
        } catch (JSONException|NullPointerException err) {
            Logger.error("DlServiceSpec", Log.getStackTraceString(err));
        }
        String dlSpecStr = null;
        if (json != null) {
            try {
                dlSpecStr = json.getString("dlspec");
            } catch (JSONException|NullPointerException err) {
                Logger.error("DlServiceSpec", Log.getStackTraceString(err));
            }
        }
        try {
            return fromJson(dlSpecStr);
        } catch (JSONException|NullPointerException err) {
            Logger.error("DlServiceSpec", Log.getStackTraceString(err));
            DbAdapter.getInstance(context).logCrashAsync(err, dlSpecStr, true);
            return null;
        }
    }

    public static DlServiceSpec fromJson(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        // The only optional key: a missing "dss.fbservers" becomes null, while every other key,
        // "dss.pos" included, must be present or getString throws.
        String fbservers = root.optString("dss.fbservers", null);
        Builder builder = new Builder(
                root.getString("dss.mid"),
                root.getString("dss.loc"),
                root.getString("dss.type"),
                root.getString("dss.meta"),
                root.getString("dss.manf"),
                root.getString("dss.lic"),
                fbservers,
                root.getString("dss.lictokenparams"),
                root.getString("dss.dlopts")
        );
        // Position keys have the form "h_<index>"
        JSONObject pos = new JSONObject(root.getString("dss.pos"));
        Iterator<String> keys = pos.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String[] parts = key.split("_");
            // e.g. "h_12" splits into "h" and "12" and gives index 12; a key with no underscore
            // throws ArrayIndexOutOfBoundsException and a non-numeric suffix throws
            // NumberFormatException.
            int index = Integer.parseInt(parts[1]);
            String value = pos.getString(key);
            builder.addPosition(index, value);
        }
        return builder.build();
    }

    public String toJson() throws JSONException {
        JSONObject root = new JSONObject();
        for (Param p : entries) {
            // org.json drops a key put with a null value, so a null fbservers is left out, and
            // fromJson reads it back as null; a repeated key keeps its last value.
            root.put(p.key, p.value);
        }
        return root.toString();
    }

    public String getParam(String key) {
        for (Param p : entries) {
            if (p.key.equals(key)) return p.value;
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The count goes first so the Parcel constructor knows how many pairs to read.
        dest.writeInt(entries.size());
        for (Param p : entries) {
            dest.writeString(p.key);
            dest.writeString(p.value);
        }
    }
}
