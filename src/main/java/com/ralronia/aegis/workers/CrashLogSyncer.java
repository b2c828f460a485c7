/*
 * Background job that turns every stored crash record into a JSON object and posts them all as one
 * JSON array. Each object combines the record's own fields with device details from DeviceInfo,
 * one upload timestamp shared by the batch, the current session id and, when it could be built,
 * the toolkit JSON. The stored crash logs are cleared only after a 200 reply. Like the other
 * syncers, every path returns success, so a failed upload is not retried by this worker.
 */
package com.ralronia.aegis.workers;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.offline.db.DbAdapter;

import dash.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.playback.session.SdkSession;

import records.CrashRecord;

import vdo.player.util.PlayerUtils;

public class CrashLogSyncer extends Worker {

    private static final String TAG = CrashLogSyncer.class.getCanonicalName();

    @NonNull
    @Override
    public Result doWork() {

        Context mContext = getApplicationContext();
        DbAdapter db = DbAdapter.getInstance(mContext);

        List<CrashRecord> crashRecords = db.getCrashLogs();

        // Device id and package name are read once and copied into each record.
        String deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        String packageName = getApplicationContext().getPackageName();
        JSONArray crashLogs = new JSONArray();

        //generate UTC time string
        TimeZone tz = TimeZone.getTimeZone("UTC");
        // Locale.US keeps the digits ASCII whatever the device locale is. The value is formatted
        // once, so every record in one upload carries the same upload_time.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US); // Quoted "Z" to indicate UTC, no timezone offset
        df.setTimeZone(tz);
        String uploadTime = df.format(new Date()); // UTC time

        // The toolkit JSON is built once for the batch. If building it throws, it stays null and
        // the "toolkit" key is left out of every record, and the upload still goes ahead.
        JSONObject toolkit = null;
        try {
            toolkit = PlayerUtils.INSTANCE.buildToolkitJson();
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

        // A record whose put throws is logged and left out of the array, and the remaining records
        // are still processed.
        for(CrashRecord crashRecord : crashRecords) {

            JSONObject crashRecordJson = new JSONObject();

            try {

                crashRecordJson.put("device_id", deviceId);
                crashRecordJson.put("package_name", packageName);
                crashRecordJson.put("sdk_version", crashRecord.getSdkVersion());
                // These DeviceInfo fields are fixed at class load, with null or empty values
                // already replaced by placeholders.
                crashRecordJson.put("dev", DeviceInfo.device);
                crashRecordJson.put("man", DeviceInfo.manufacturer);
                crashRecordJson.put("model", DeviceInfo.model);
                crashRecordJson.put("brand", DeviceInfo.brand);
                crashRecordJson.put("prod", DeviceInfo.product);
                crashRecordJson.put("type", DeviceInfo.getDeviceType(mContext));
                crashRecordJson.put("primary_abi", DeviceInfo.getPrimaryAbi());
                crashRecordJson.put("secondary_abi", DeviceInfo.getSecondaryAbi());
                crashRecordJson.put("is_debug", DeviceInfo.isDebugBuild(mContext));
                crashRecordJson.put("is_signed", DeviceInfo.isSigned(mContext));
                crashRecordJson.put("vendor", DeviceInfo.getInstallerPackage(mContext));
                crashRecordJson.put("api_level", Build.VERSION.SDK_INT);
                crashRecordJson.put("stack_trace", crashRecord.getStackTrace());

                // attach crash time
                crashRecordJson.put("crash_time", crashRecord.getCrashTime());
                crashRecordJson.put("crash_data", crashRecord.getCrashData());

                // attach utc upload time
                crashRecordJson.put("upload_time", uploadTime);
                crashRecordJson.put("is_handled", crashRecord.isHandled());

                // The session id is read now, at upload time, not taken from the crash record.
                crashRecordJson.put("sdkSessionId", SdkSession.getInstance().getSessionId());

                // add toolkit details
                if (toolkit != null) {
                    crashRecordJson.put("toolkit", toolkit);
                }

                // The object is added only after all of its puts have succeeded.
                crashLogs.put(crashRecordJson);

            } catch (JSONException je) {
                Log.e(TAG, je.getLocalizedMessage());
            }
        }

        // The built array is checked, not the record list, so nothing is posted when there were no
        // records or when every one of them failed to serialize.
        if(crashLogs.length() == 0)
            return Result.success();

        try {

            if(postCrashLogs(crashLogs)) {

                // The clear call takes no list of what was sent. It runs after any 200 reply, even
                // if some records were left out of the array because of a JSON error.
                db.clearCrashLogs();
            }

        } catch (IOException e) {
            // The IOException is only logged, and the job still returns success.
            Log.e(TAG, e.getLocalizedMessage());
        }

        return Result.success();
    }

    /**
     * Posts the array as a UTF-8 JSON body and returns true only for HTTP 200; other codes return
     * false.
     */
    private boolean postCrashLogs(@NonNull JSONArray crashLogs) throws IOException {

        URL url = new URL(Logger.toServerUrl("https://metrics.example/api/crash/log"));

        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setDoOutput(true);
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/json");

        OutputStreamWriter writer = new OutputStreamWriter(con.getOutputStream(), "UTF-8");
        writer.write(crashLogs.toString());
        writer.flush();
        writer.close();

        con.connect();

        int responseCode = con.getResponseCode();
        boolean success;

        if (responseCode == HttpURLConnection.HTTP_OK) {
            success = true;
            InputStream in = con.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            reader.close();
            String res = response.toString();
            Log.i(TAG, "response: " + res);

        } else {
            success = false;
            Log.e(TAG, "error response code = " + responseCode);
        }

        return success;
    }

    public CrashLogSyncer(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }
}
