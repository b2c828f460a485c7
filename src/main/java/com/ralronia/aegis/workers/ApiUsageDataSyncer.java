/*
 * Background job that reads stored API usage counts from the local database, packs them into one
 * JSON object with device and package details, and posts it as JSON over HTTP. doWork builds the
 * payload and calls postUsageLog, which reports whether the server answered 200. The stored rows
 * are cleared only after that 200 answer. Every path ends in Result.success, so the worker never
 * asks WorkManager for a retry, and rows that were not sent are simply not cleared.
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

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import dash.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import records.ApiUsageRecord;

public class ApiUsageDataSyncer extends Worker {

    private static final String TAG = ApiUsageDataSyncer.class.getCanonicalName();

    @NonNull
    @Override
    public Result doWork() {

        Context mContext = getApplicationContext();

        DbAdapter db = DbAdapter.getInstance(getApplicationContext());
        List<ApiUsageRecord> usageRecords = db.getUsageLogs();

        JSONObject metrics = new JSONObject();

        JSONObject fns = new JSONObject();
        // Each key is "apiName.methodName". Two records that format to the same key overwrite each
        // other, so only the later count is kept: counts 3 and then 5 for Player.play give
        // {"Player.play":5}.
        for(ApiUsageRecord record : usageRecords) {

            try {

                String fn = String.format("%s.%s", record.getApiName(), record.getMethodName());
                fns.put(fn, record.count);

            } catch(JSONException e) {
                Logger.error(TAG, Log.getStackTraceString(e));
            }
        }

        // This check runs after the loop. With no records there is nothing to post or clear, so
        // the job ends without touching the network.
        if(usageRecords.size() == 0)
            return Result.success();

        String device_id = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        String package_name = getApplicationContext().getPackageName();

        try {

            metrics.put("device_id", device_id);
            metrics.put("package_name", package_name);
            metrics.put("sdk_version", "1.28.6");
            metrics.put("os", "android");
            metrics.put("device_type", DeviceInfo.getDeviceType(mContext));
            metrics.put("api_level", Build.VERSION.SDK_INT);
            metrics.put("fns", fns);

        } catch (JSONException e) {
            // A failed put is only logged, and the post still goes ahead with whatever fields were
            // added before it.
            Log.d(TAG, Log.getStackTraceString(e));
        }

        try {

            if(postUsageLog(metrics)) {

                // The same list that was serialized is handed to the clear call, and only after a
                // 200 reply.
                db.clearSentUsage(usageRecords);

            }

        } catch (IOException e) {
            Logger.error(TAG, Log.getStackTraceString(e));
        }

        // This is reached after an IOException too, so a network failure still counts as success.
        return Result.success();
    }

    /**
     * Sends the metrics as a UTF-8 JSON body and returns true only for HTTP 200. Connection and
     * I/O failures are thrown to doWork as IOException.
     */
    private boolean postUsageLog(@NonNull JSONObject metrics) throws IOException {

        URL url = new URL(Logger.toServerUrl("https://metrics.example/api/usage/log/"));

        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setDoOutput(true);
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/json");

        // getOutputStream already opens the connection, so the later connect call has no further
        // effect.
        OutputStreamWriter writer = new OutputStreamWriter(con.getOutputStream(), "UTF-8");
        writer.write(metrics.toString());
        writer.flush();
        writer.close();

        con.connect();

        int responseCode = con.getResponseCode();
        boolean success;

        if (responseCode == HttpURLConnection.HTTP_OK) {
            success = true;
            // The 200 body is read in full only so it can be logged; its content does not change
            // the result.
            InputStream inputStream = con.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }
            reader.close();
            String response = stringBuilder.toString();
            Log.i(TAG, "response: " + response);

        } else {
            // Any other status counts as failure, including other 2xx codes such as 201 or 204.
            success = false;
            Log.e(TAG, "error response code = " + responseCode);
        }

        return success;
    }

    public ApiUsageDataSyncer(
            @NonNull Context context,
            @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }
}
