/*
 * Analytics session for one download that reuses a session id saved in the offline database for
 * the media, or else requests a new id and saves it. The inherited constructor calls startSession,
 * which starts the handler thread, installs the download client and posts startDownloadSession 50
 * ms later. That task first adds the chosen tracks and download folder to sessionData, so a new
 * session request carries them. Once an id is set, the inherited flush task starts; the database
 * lookup and insert both run on the handler thread.
 */
package app.playback.session;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import app.download.DownloadOptions;
import app.model.MediaTrack2;
import app.offline.db.DbAdapter;
import dash.Logger;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadSession extends PlaybackSession {
    private final DownloadOptions trackSelection;
    private final String downloadLocation;
    private final DbAdapter downloadDatabase;


    /**
     * The superclass constructor already runs the overridden startSession; these three fields are
     * read only later, by the task that method posts.
     */
    DownloadSession(Context context, JSONObject device, String contentId, JSONObject payload, String csdsf, String csdsToken, String userId, DownloadOptions selectedTracks,String downloadLocation, boolean disabled) throws SessionException {
        super(context, device, contentId, payload, csdsf, csdsToken, userId, disabled);
        downloadDatabase = DbAdapter.getInstance(context);
        trackSelection = selectedTracks;
        this.downloadLocation = downloadLocation;
    }

    /**
     * Stores the media to session id pair so a later session for the same media can reuse the id;
     * a failed insert is only logged.
     */
    private void createEntry(String payloadId, String sessionId){
        boolean insertSessionsStatus = downloadDatabase.insertSession( payloadId, sessionId );
        if (!insertSessionsStatus) {
            Logger.error("DownloadSH", "failed creating entry");
        }
    }

    /**
     * Moves the insert onto the handler thread instead of running it on the thread that delivered
     * the id.
     */
    private void postCreateEntry(String payloadId,String sessionId) {
        final DownloadSession session = this;
        handler.post(()-> session.createEntry(payloadId,sessionId) );
    }

    /**
     * An IOException is only logged, no id is ever set, and so this session never starts flushing.
     */
    private void requestSession(){
        try {
            SessionLog.logDebug( "DownloadSH", "sending " + sessionData.toString());
            requestSessionId(sessionData.toString(), new SessionFactory.SessionCallback() {
                @Override
                public void onResult(String sessid) {
                    DownloadSession.this.onSessionIdObtained(sessid);
                }
            });
        } catch (IOException e) {
            SessionException e2 = new SessionException("Error creating default csh", e);
            Logger.error("DownloadSH", Log.getStackTraceString(e2));
        }
    }

    /**
     * A database error is logged and treated like a missing id, so a new session is requested.
     */
    private void startDownloadSession(){
        addSelectedTracks();
        String sessionId = null;
        try {
            sessionId = downloadDatabase.getSessionId(mediaId);
        } catch (SQLiteException e) {
            Logger.error("DownloadSH",Log.getStackTraceString(e));
        }
        if (sessionId != null) {
            setSessionIdAndStart(sessionId);
        } else {
            requestSession();
        }
    }

    /**
     * Does nothing without a selection. If several selected tracks share a type, the last one in
     * trackIndices wins. A missing type is sent as an empty object, so the audio and video keys
     * are both present. A JSON error is logged and stops the remaining puts.
     */
    private void addSelectedTracks(){
        if (trackSelection != null) {
            JSONObject selectedTracks = new JSONObject();
            try {
                MediaTrack2 videoTrack = null;
                MediaTrack2 audioTrack = null;
                // pick the audio (type 1) and video (type 2) tracks among the selected ones
                for (int idx: trackSelection.selection.trackIndices){
                    MediaTrack2 track = trackSelection.selection.playbackInfo.tracks[idx];
                    if (track.type == 1) {
                        audioTrack = track;
                    }
                    if (track.type == 2) {
                        videoTrack = track;
                    }
                }

                JSONObject audio = new JSONObject();
                if (audioTrack != null) {
                    audio.put("bitrateKbps", audioTrack.bitrate);
                    audio.put("language", audioTrack.name);
                }

                JSONObject video = new JSONObject();
                if (videoTrack != null) {
                    video.put("bitrateKbps", videoTrack.bitrate);
                    video.put("height", videoTrack.height);
                    video.put("width", videoTrack.width);
                }
                selectedTracks.put("audio", audio);
                selectedTracks.put("video", video);

                sessionData.put("selectedTracks", selectedTracks);
                if (downloadLocation != null)
                    sessionData.put("downloadLocation", downloadLocation);
            } catch (JSONException e) {
                Logger.error("DownloadSH", Log.getStackTraceString(e));
            }
        }
    }

    private void setSessionIdAndStart(String sessionId) {
        setSessionId(sessionId);
        handler.post(flushTask);
    }

    /**
     * A null id is only logged, so no flushing starts and nothing is saved; otherwise the id is
     * set before it is saved for reuse.
     */
    private void onSessionIdObtained(String sessid) {
        if (sessid == null) {
            Log.e("DownloadSH", "sessid not obtained");
        } else {
            SessionLog.logDebug( "DownloadSH", "sessid obtained = " + sessid);
            synchronized (DownloadSession.this) {
               setSessionIdAndStart(sessid);
            }
            postCreateEntry(mediaId,sessid);
        }
    }

    /**
     * Unlike the base start, this sends no request here and does not check disabled.
     */
    @Override
    protected void startSession() {
        startHandlerThread();
        httpClient = new DownloadHttpClient();
        final DownloadSession session = this;
        handler.postDelayed( ()-> session.startDownloadSession(), 50 );
    }
}
