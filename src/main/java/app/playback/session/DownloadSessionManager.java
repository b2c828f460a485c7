/*
 * Keeps one analytics session per download, keyed by payload id, and turns download progress and
 * state changes into events on it. A session is created on the first event for a download whose
 * service spec has a lictokenparams JSON value with playbackInfo and token strings. Progress
 * updates also drain the queue of metadata fetch failures into the session they reach. A
 * downloadRemoved update closes that session and deletes its database entry. The session map and
 * the failure queue are used under the manager's own lock.
 */
package app.playback.session;

import android.content.Context;
import android.util.Log;

import app.download.DownloadOptions;
import app.download.DownloadStatus;
import app.offline.db.DbAdapter;
import app.offline.db.DlServiceSpec;
import app.offline.db.DrmPlaybackInfo;
import dash.Logger;
import androidx.media3.exoplayer.offline.Download;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadSessionManager {
    // Singleton
    private static DownloadSessionManager instance;

    /**
     * Maps payload id to AnalyticsSession; only the synchronized update methods and the private
     * helpers they call touch it.
     */
    private final Map sessions = new HashMap<>();

    /**
     * JSON records of metadata fetch failures, kept until a progress update finds a session to
     * carry them.
     */
    private ArrayList pendingMetaFailures = new ArrayList<>();

    private DownloadSessionManager() {
    }

    public static DownloadSessionManager getInstance() {
        if (instance == null) {
            instance = new DownloadSessionManager();

        }
        return instance;
    }

    private void deleteDownload(Context context, String payloadId) {
        DbAdapter.getInstance(context).deleteSession( payloadId );
    }

    /**
     * Returns without creating anything when the key already has a session, when there is no spec,
     * or when the spec lacks the parameter. A missing playbackInfo or token key throws
     * JSONException, which is logged and leaves no session, so the next event for the download
     * tries again.
     */
    private void createSessionIfAbsent(Context context, String payloadId, DlServiceSpec dl, DownloadOptions trackSelection, String downloadLocation ) {
        if (sessions.containsKey(payloadId)) {
            return;
        }

        if( dl == null )
            return;

        String patchString = dl.getParam( "dss.lictokenparams" );
        if( patchString == null )
            return;

        try {
            JSONObject patches = new JSONObject( patchString );
            String jsonPlaybackInfo =  patches.getString( "playbackInfo" );

            String token = patches.getString( "token" );

            String csdsf = SessionFactory.getViewerId( context );

            putSession(context, payloadId, jsonPlaybackInfo, token, csdsf, trackSelection, downloadLocation);

        } catch (JSONException e) {
            Logger.error("DownloadSessionManager", Log.getStackTraceString(e));
        }
    }

    /**
     * The user id is the service name of the selection's playback info, or null without a
     * selection. If the factory throws, nothing is stored and a later event retries.
     */
    private void putSession(Context context, String payloadId, String playbackInfo, String token, String csdsf, DownloadOptions  trackSelection, String downloadLocation) {
        String userId = trackSelection != null? ((DrmPlaybackInfo)trackSelection.selection.playbackInfo).serviceName : null;
        try {
            AnalyticsSession session = SessionFactory.createOfflinePlayer( context, payloadId,
                    playbackInfo, token, csdsf, trackSelection, downloadLocation, userId, false );
            sessions.put( payloadId, session );

        } catch (AnalyticsSession.SessionException e) {
            Logger.error( "DownloadSessionManager", Log.getStackTraceString( e ) );
        }
    }
    /**
     * The record is built before the lock is taken; a JSON error drops it after logging.
     */
    public void addMetaFailure(int statusCode, String metaUrl, boolean isCronetEnabled) {
        JSONObject metaFailure = new JSONObject();

        try {
            metaFailure.put("metaUrl", metaUrl);
            metaFailure.put("statusCode", statusCode);
            metaFailure.put("isCronetEnabled", isCronetEnabled);

            synchronized (this) {
                pendingMetaFailures.add(metaFailure);
            }
        } catch (JSONException e) {
            SessionLog.error( "DownloadSessionManager", Log.getStackTraceString( e ) );
        }
    }

    public void onDownloadUpdated(Context context, Download entry, String eventName, DownloadOptions selectedTracks) {
        synchronized(this){
            // entry.request.id is used as the key for creation and removal, while lookup uses
            // status.descriptor.descriptor, so events reach a session only when the two are equal.
            createSessionIfAbsent(context, entry.request.id, DlServiceSpec.fromPayload(entry, context), selectedTracks, DownloadStatus.fromDownloadInfo(entry).storageFolder );
            // The session is created before the lookup, so a new download's first update is
            // already recorded on it.
            DownloadStatus status = DownloadStatus.fromDownloadInfo(entry);
            try {
                JSONObject payloadObj = new JSONObject();
                payloadObj.put("status", status.state);
                payloadObj.put("totalSizeBytes", status.totalBytes);
                payloadObj.put("bytesDownloaded", status.downloadedBytes);
                payloadObj.put("downloadPercent", status.percent);
                payloadObj.put("lastModifiedTimestamp", status.updateTime);

                SessionLog.logInfo( "DownloadSessionManager", "save event " + eventName);

                synchronized (this) {
                    AnalyticsSession session = (AnalyticsSession)sessions.get( status.descriptor.descriptor);

                    if( session != null ) {
                        session.addEvent(eventName, payloadObj.toString());
                        // Queued failures go to whichever session receives this update, after its
                        // progress event. For example, two queued failures give the progress event
                        // and then two metaFailed events, and the queue empties. When no session
                        // is found, they stay queued.
                        if(pendingMetaFailures != null ) {
                            for (Object metaFailure : pendingMetaFailures) {
                                session.addEvent("metaFailed", metaFailure.toString());
                            }
                            pendingMetaFailures.clear();
                            pendingMetaFailures = new ArrayList<>();
                        }
                    }
                }


                // Removal closes the session before dropping it, then deletes the database entry
                // even when no session was held.
                if(eventName.equals("downloadRemoved")){
                    String payloadId = entry.request.id;
                    if(sessions.containsKey(payloadId)){
                        AnalyticsSession sessionToClose = (AnalyticsSession)sessions.get(payloadId);
                        Objects.requireNonNull( sessionToClose).close();
                        sessions.remove(payloadId);
                    }
                    deleteDownload(context,payloadId);
                }
            } catch (JSONException e) {
                SessionLog.error( "DownloadSessionManager", Log.getStackTraceString( e ) );
            }
        }
    }

    /**
     * Here the key comes from the status descriptor, and the caller supplies the spec and folder.
     * Reason and error text are sent instead of byte counts, and queued metadata failures are not
     * drained.
     */
    public void onDownloadStateChanged(Context context, DownloadStatus status, String eventName, DlServiceSpec entry, DownloadOptions selectedTracks, String downloadLocation) {
        synchronized(this) {
            createSessionIfAbsent(context, status.descriptor.descriptor, entry, selectedTracks, downloadLocation);

            try {
                JSONObject payloadObj = new JSONObject();

                payloadObj.put("status", status.state);

                payloadObj.put("reason", status.reason);
                payloadObj.put("reasonDescription", status.errorMessage);
                payloadObj.put("lastModifiedTimestamp", status.updateTime);

                SessionLog.logInfo( "DownloadSessionManager", "save event " + eventName);

                synchronized (this) {
                    AnalyticsSession session = (AnalyticsSession)sessions.get( status.descriptor.descriptor);
                    if( session != null ) {
                        session.addEvent(eventName, payloadObj.toString());
                    }
                }

            } catch (JSONException e) {
                SessionLog.error( "DownloadSessionManager", Log.getStackTraceString( e ) );
            }
        }
    }

}
