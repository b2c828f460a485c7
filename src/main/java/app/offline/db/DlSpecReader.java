package app.offline.db;

import android.net.Uri;

import app.model.TrackKey;

import dash.Logger;

import fetch.MetaParser;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DlSpecReader {
    private final DlServiceSpec spec;
    private final String contentId;

    public DlSpecReader(DlServiceSpec spec, String contentId) {
        this.spec = spec;
        this.contentId = contentId;
    }

    /**
     * Scans the "h_<n>" keys for the largest n: {"h_0":"a.jpg","h_3":"b.jpg"} returns "b.jpg". An
     * absent or empty "dss.pos", or an empty object, gives null.
     */
    private String findLatestPosition() throws JSONException {
        String posStr = spec.getParam("dss.pos");
        if (Logger.isNullOrEmpty(posStr)) return null;
        JSONObject posJson = new JSONObject(posStr);
        Iterator<String> keys = posJson.keys();
        int maxIndex = -1;
        String latestKey = null;
        while (keys.hasNext()) {
            String key = keys.next();
            String[] parts = key.split("_");
            int index = Integer.parseInt(parts[1]);
            if (index > maxIndex) {
                maxIndex = index;
                latestKey = key;
            }
        }
        return latestKey != null ? posJson.getString(latestKey) : null;
    }

    private int[] parseTids() throws JSONException {
        String optsStr = spec.getParam("dss.dlopts");
        // Missing options are reported as a JSONException, the same way as malformed options or a
        // missing "tids" array.
        if (Logger.isNullOrEmpty(optsStr)) throw new JSONException("empty options");
        JSONObject opts = new JSONObject(optsStr);
        JSONArray arr = opts.getJSONArray("tids");
        int[] tids = new int[arr.length()];
        for (int i = 0; i < arr.length(); i++) {
            tids[i] = arr.getInt(i);
        }
        return tids;
    }

    public ArrayList<String> parseStringArray(String jsonArrayStr) throws JSONException {
        ArrayList<String> list = new ArrayList<>();
        // A null string gives an empty list, which covers the optional fallback servers.
        if (jsonArrayStr != null) {
            JSONArray arr = new JSONArray(jsonArrayStr);
            for (int i = 0; i < arr.length(); i++) {
                list.add(arr.getString(i));
            }
        }
        return list;
    }

    public DownloadSpec toDownloadSpec() throws JSONException {
        String type = spec.getParam("dss.type");
        String location = spec.getParam("dss.loc");
        String manifestUrl = spec.getParam("dss.manf");
        String licenseUrl = spec.getParam("dss.lic");
        ArrayList<String> fbServers = parseStringArray(spec.getParam("dss.fbservers"));
        String licenseTokenParams = spec.getParam("dss.lictokenparams");
        String metaJson = spec.getParam("dss.meta");
        String manifestFileName = Uri.parse(manifestUrl).getLastPathSegment();
        String downloadFileName = manifestFileName + ".ori";
        MetaParser metaParser = new MetaParser(metaJson);
        String title = metaParser.getTitle();
        String description = metaParser.getDescription();
        long duration = metaParser.getDuration();
        String cloudId = metaParser.getIntegrityCloudId();
        TrackKey trackKey = new TrackKey(3, contentId, title, description, duration);
        int[] trackIndices = parseTids();
        String latestPositionUrl = findLatestPosition();
        // The file name is the last path segment of the latest poster URL, or null when there is
        // none.
        String positionFileName = latestPositionUrl != null ? Uri.parse(latestPositionUrl).getLastPathSegment() : null;
        return new DownloadSpec(
                contentId, type, metaJson, manifestUrl, licenseUrl, fbServers,
                licenseTokenParams, latestPositionUrl, location, positionFileName,
                manifestFileName, downloadFileName, trackKey, trackIndices, cloudId
        );
    }
}
