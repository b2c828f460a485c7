/*
 * Collects playback analytics for one session and sends them to the server as JSON Patch arrays.
 * The setters and add methods store a value or append to a list under the object's lock, and they
 * return early once the session is closed. The constructor calls startSession, which starts a
 * handler thread and requests a session id. When the id arrives, setSessionId derives the update
 * URL and flushTask starts running on that thread every 5 seconds. Each flush turns the pending
 * state into patches through buildPayload and then clears it, so each value is sent once. close
 * stops the schedule and runs one last flush.
 */
package app.playback.session;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Pair;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PlaybackSession extends AnalyticsSession {

    /**
     * Bound to handlerThread's looper by startHandlerThread; stays null for a disabled session.
     */
    protected Handler handler;

    /**
     * Created by setMediaInfo for the media duration; until then recordCoverage ignores calls.
     */
    private CoverageTracker coverageTracker;
    private JSONObject drmInfo;
    private String tech;
    private long licenseLoadDuration;
    private JSONObject perfInfo;
    private JSONObject mediaInfo;
    private String userId;
    private String[] tags;
    private JSONObject errorInfo;
    private long metaLoadDuration;
    private JSONObject resumeInfo;
    private JSONArray decoderInfo;
    private String captionSearch;
    private String requestUrl;
    /**
     * Coverage and caption search are sent whole the first time and only as replacements after
     * that; these flags mark the first send.
     */
    private boolean coverageSent = false;
    private boolean captionSearchSent = false;
    /**
     * Volatile so the setters' unlocked early-return checks see a close from another thread.
     */
    private volatile boolean closed = false;
    /**
     * These lists hold items appended between flushes; buildPayload makes one patch per entry and
     * flush empties them.
     */
    private final ArrayList mutedErrors = new ArrayList<>();
    private final ArrayList beats = new ArrayList<>();
    private final ArrayList events = new ArrayList<>();
    private final ArrayList traces = new ArrayList<>();
    /**
     * Coverage slot index to value from recordCoverage; a slot claimed twice before a flush keeps
     * only the later value.
     */
    private final Map coverage = new HashMap<>();
    private final ArrayList trackSupportResults = new ArrayList<>();
    /**
     * Null after close, which makes flush skip the send and requestSessionId do nothing.
     */
    protected SessionClient httpClient;
    private volatile HandlerThread handlerThread;

    /**
     * startSession runs inside the constructor, so a subclass override runs before the subclass's
     * own fields are assigned.
     */
    PlaybackSession(Context context, JSONObject device, String trackColl, JSONObject user, String service, String playbackInfo, String upDlUrl, boolean isOneTime) throws SessionException {
        super(context, device, trackColl, user, service, playbackInfo, upDlUrl, isOneTime);
        startSession();
    }

    /**
     * Each helper builds one JSON Patch operation with op, path and value; an empty tags array
     * still yields an add of an empty list.
     */
    private static JSONObject tagsPatch(String[] tags) throws JSONException {
        JSONArray ja = new JSONArray();
        for (String i : tags) {
            ja.put(i);
        }

        JSONObject patch = new JSONObject();
        patch.put("op", "add");
        patch.put("path", "/tags");
        patch.put("value", ja);
        return patch;
    }

    private static JSONObject decoderPatch(JSONArray decoder) throws JSONException{
        JSONObject patch = new JSONObject();
        patch.put("op","add");
        patch.put("path", "/device/media/decoder");
        patch.put("value", decoder);
        return patch;
    }

    private static JSONObject licenseLoadDurationPatch(long licenseLoadDuration) throws JSONException{
        JSONObject patch = new JSONObject();
        patch.put("op", "add");
        patch.put("path", "/licenseLoadDuration");
        patch.put("value", licenseLoadDuration);
        return patch;
    }

    /**
     * The trailing /- in the path appends to the end of the target array, so each beat adds a new
     * element.
     */
    private static JSONObject beatPatch(JSONObject beat) throws JSONException{
        JSONObject patch = new JSONObject();
        patch.put("op", "add");
        patch.put("path","/beats/-");
        patch.put("value", beat);
        return patch;
    }

    private static JSONObject metaLoadDurationPatch(long metaLoadDuration) throws JSONException {
        JSONObject patch = new JSONObject();
        patch.put("op", "add");
        patch.put("path","/metaLoadDuration");
        patch.put("value",metaLoadDuration);
        return patch;
    }

    private static JSONObject errorPatch(JSONObject error) throws JSONException {
        JSONObject patch = new JSONObject();
        patch.put("op", "add");
        patch.put("path","/error");
        patch.put("value", error);
        return patch;
    }

    private static JSONObject eventPatch(JSONObject event) throws JSONException {
        JSONObject patch = new JSONObject();
        patch.put("op", "add");
        patch.put("path","/events/-");
        patch.put("value", event);
        return patch;
    }

    /**
     * Builds one patch per set field or list entry in a fixed order. Durations of 0 count as unset
     * and are skipped. Returns null when nothing is pending, so flush sends nothing.
     */
    private String buildPayload() throws JSONException {
        JSONArray patchArray = new JSONArray();
        if (drmInfo != null) {
            patchArray.put(cdmPatch(drmInfo));
        }
        if (decoderInfo != null){
            patchArray.put(decoderPatch(decoderInfo));
        }
        if(metaLoadDuration != 0){
            patchArray.put(metaLoadDurationPatch(metaLoadDuration));
        }
        if (licenseLoadDuration != 0) {
            patchArray.put(licenseLoadDurationPatch(licenseLoadDuration));
        }
        if(perfInfo != null){
            patchArray.put(perfPatch(perfInfo));
        }
        if (mediaInfo != null) {
            patchArray.put(mediaPatch(mediaInfo));
        }
        if (tech != null) {
            patchArray.put(techPatch(tech));
        }
        if (userId != null) {
            patchArray.put(userIdPatch(userId));
        }
        if (tags != null) {
            patchArray.put(tagsPatch(tags));
        }
        if (errorInfo != null) {
            patchArray.put(errorPatch(errorInfo));
        }

        if(mutedErrors != null){
            for(Object err : mutedErrors){
                // Entries are the Integer codes added by addMutedEvent.
                patchArray.put(mutedErrorPatch((Integer) err));
            }
        }

        if (resumeInfo != null) {
            patchArray.put(resumedPatch(resumeInfo));
        }
        if (!events.isEmpty()) {
            for (Object i : events) {
                patchArray.put(eventPatch((JSONObject) i));
            }
        }
        if (!traces.isEmpty()) {
            for (Object trace : traces) {
                patchArray.put(tracePatch((JSONObject) trace));
            }
        }

        if( !beats.isEmpty() ) {
            for( Object beat : beats )
                patchArray.put( beatPatch( (JSONObject) beat ) );
        }
        if(!trackSupportResults.isEmpty()) {
            for (Object trackSupportResult : trackSupportResults) {
                patchArray.put(trackSupportPatch((JSONObject) trackSupportResult));
            }
        }
        // The first flush that has coverage adds the whole coverage object, with length 20 and the
        // tracker's counts, then replaces each slot claimed since. Later flushes send only the
        // replaces. For example, {3=1} on the first flush gives an add of /coverage followed by a
        // replace of /coverage/coveredArray/3 with 1.
        if (!coverage.isEmpty()) {
            if (!coverageSent) {
                patchArray.put(coverageArrayPatch(20, coverageTracker.getCounts()));
                coverageSent = true;
            }
            for (Object j : coverage.entrySet()) {
                Map.Entry<Integer, Integer> m = (Map.Entry<Integer, Integer>) j;
                patchArray.put(coveredEntryPatch(m.getKey(), m.getValue()));
            }
        }
        // The first value is added and later ones replace it.
        if (captionSearch != null) { 
            if (!captionSearchSent) {
                patchArray.put(captionSearchPatch(captionSearch));
                captionSearchSent = true;
            }
            else
            {
                patchArray.put(captionSearchUpdatePatch(captionSearch));
            }
        }
        return patchArray.length() == 0 ? null : patchArray.toString();
    }

    private static JSONObject mediaPatch(JSONObject mediaInfo) throws JSONException {
        JSONObject patch = new JSONObject();
        patch.put("op", "add");
        patch.put("path", "/media");
        patch.put("value", mediaInfo);
        return patch;
    }

    /**
     * A null id is only logged; flushTask is then never posted, so nothing is sent until close
     * runs a flush.
     */
    private void onSessionId(String id) {
        if (id == null) {
            Log.e("DefaultSH", "sessid not obtained");
        } else {
            SessionLog.logDebug( "DefaultSH", "sessid obtained = " + id);

            synchronized (PlaybackSession.this) {
                setSessionId(id);
                handler.post(flushTask);
            }
        }
    }

    private static JSONObject captionSearchPatch(String captionSearch) throws JSONException {
        return new JSONObject().put("op", "add").put("path", "/captionSearch").put("value", captionSearch);
    }

    private static JSONObject perfPatch(JSONObject perfInfo) throws JSONException{
        return new JSONObject().put("op","add").put("path","/perf").put("value",perfInfo);
    }

    private static JSONObject captionSearchUpdatePatch(String captionSearch) throws JSONException {
        return new JSONObject().put("op", "replace").put("path", "/captionSearch").put("value", captionSearch);
    }

    private static JSONObject resumedPatch(JSONObject resume) throws JSONException {
        return new JSONObject().put("op", "add").put("path", "/resumed").put("value", resume);
    }

    /**
     * Returns with pending state untouched when isActive() is false. The payload is built and the
     * fields are reset in one locked block. If buildPayload throws, nothing is reset and the data
     * stays for the next try. If the send throws, the already cleared patches are logged and
     * dropped.
     */
    private void flush() {
        if( !isActive() )
            return;
        String patches = null;
        try {
            synchronized (PlaybackSession.this) {
                patches = buildPayload();
                drmInfo = null;
                decoderInfo = null;
                metaLoadDuration = 0;
                licenseLoadDuration = 0;
                tech = null;
                userId = null;
                tags = null;
                mediaInfo = null;
                errorInfo = null;
                resumeInfo = null;
                captionSearch = null;
                mutedErrors.clear();
                events.clear();
                traces.clear();
                beats.clear();
                trackSupportResults.clear();
                coverage.clear();
                perfInfo = null;
            }
        } catch (JSONException e) {
            SessionLog.error("DefaultSH", Log.getStackTraceString(e));
            return;
        }

        // Once close has finished, httpClient is null, so a later flush resets the state but sends
        // nothing.
        if (patches != null && httpClient != null) try {
            httpClient.send(requestUrl, patches);
        } catch (Exception e) {
            SessionLog.error("DefaultSH", Log.getStackTraceString(e));
        }
    }

    private static JSONObject techPatch(String tech) throws JSONException {
        return new JSONObject().put("op", "add").put("path", "/tech").put("value", tech);
    }

    private static JSONObject tracePatch(JSONObject trace) throws JSONException{
        return new JSONObject().put("op","add").put("path","/traces/-").put("value",trace);
    }

    private static JSONObject userIdPatch(String userId) throws JSONException{
        return new JSONObject().put("op","add").put("path","/userId").put("value",userId);
    }

    private static JSONObject trackSupportPatch(JSONObject tracks) throws JSONException{
        return new JSONObject().put("op","add").put("path","/trackSupportResults/-").put("value",tracks);
    }

    private static JSONObject cdmPatch(JSONObject widevine) throws JSONException {
        return new JSONObject().put("op", "add").put("path", "/device/cdm/widevine").put("value", widevine);
    }

    /**
     * Replaces one slot of the array that coverageArrayPatch added earlier.
     */
    private static JSONObject coveredEntryPatch(int index, int covered) throws JSONException {
        return new JSONObject().put("op", "replace").put("path", "/coverage/coveredArray/" + index).put("value", covered);
    }

    /**
     * The length field is the caller's value, not the size of coveredArray.
     */
    private static JSONObject coverageArrayPatch(int length, int[] coveredArray) throws JSONException {
        JSONArray arr = new JSONArray();
        for (int i : coveredArray) {
            arr.put(i);
        }
        JSONObject cover = new JSONObject().put("length", length).put("coveredArray", arr);
        return new JSONObject().put("op", "add").put("path", "/coverage").put("value", cover);
    }

    private static JSONObject mutedErrorPatch(Integer mutedError) throws JSONException {
        return new JSONObject().put("op",  "add").put("path", "/mutedError/-").put("value", mutedError);
    }

    // Sends the pending patches and reschedules itself every 5 seconds until the session is closed.
    protected final Runnable flushTask = new Runnable() {
        @Override
        public void run() {
            try {
                synchronized (PlaybackSession.this) {
                    flush();
                }
            } catch (Exception e) {
                SessionLog.error("DefaultSH", Log.getStackTraceString(e));
            } finally {
                // Rescheduled in finally, so a failing flush does not end the cycle; only closing
                // does.
                if ( !closed )
                    handler.postDelayed(this, 5000);
            }
        }
    };

    /**
     * Reads httpClient once so the null check and the call use the same reference; with no client
     * it sends nothing and the callback is never called.
     */
    protected void requestSessionId(String payload, SessionFactory.SessionCallback callback) throws MalformedURLException {
        SessionClient createSH = httpClient;
        if (createSH != null) {
            createSH.sendWithCallback(SessionUrls.getApiBaseUrl(), payload, callback);
        }
    }

    /**
     * Each call starts a new thread and replaces handler.
     */
    protected void startHandlerThread() {
        handlerThread = new HandlerThread("DefaultSH");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    /**
     * A disabled session gets no thread, client or id request. If the request throws IOException,
     * the new thread is stopped and the constructor fails with SessionException.
     */
    protected void startSession() throws SessionException {
        if (disabled) {
            return;
        }

        startHandlerThread();
        try {
            httpClient = new HttpSessionClient();
            SessionLog.logDebug( "DefaultSH", "sending " + sessionData.toString());
            final PlaybackSession session = this;
            requestSessionId(sessionData.toString(), new SessionFactory.SessionCallback() {
                @Override
                public void onResult(String id) {
                    session.onSessionId(id);
                }
            });
        } catch (IOException e) {
            handlerThread.quitSafely();
            throw new SessionException("Error creating default csh", e);
        }
    }

    /**
     * requestUrl is the update URL with this id appended; flush sends to it.
     */
    protected synchronized void setSessionId(String sessId) {
        sessionId = sessId;
        requestUrl = SessionUrls.getUpdateUrl() + sessionId;
    }

    @Override
    public synchronized void close() {
        SessionLog.logDebug( "DefaultSH", "close");
        if (closed) {
            return;
        }
        closed = true;
        try {
            handler.removeCallbacks(flushTask);
            flush();
            httpClient.close();
            handlerThread.quitSafely();
        } catch (Exception e) {
            SessionLog.error("DefaultSH", Log.getStackTraceString(e));
        } finally {
            httpClient = null;
        }
    }

    @Override
    public void recordCoverage(int ticks) {
        if (closed) {
            return;
        }
        if (coverageTracker != null) {
            synchronized (this) {
                try {
                    Pair<Integer, Integer> idxWithValue = coverageTracker.claimSlot(ticks);
                    coverage.put(idxWithValue.first, idxWithValue.second);
                } catch (Exception e) {
                    Log.e("DefaultSH", Log.getStackTraceString(e));
                }
            }
        }
    }


    @Override
    public void setLicenseLoadDuration(long duration) {
        if (closed) {
            return;
        }
        synchronized (PlaybackSession.this) {
            licenseLoadDuration = duration;
        }
    }

    @Override
    public void addMutedEvent(Integer mutedError, String eventName, String payload) {
        if(closed){
            return;
        }
        JSONObject event = new JSONObject();

        try {
            event.put("name", eventName);
            event.put("time", now());
            if (payload != null) {
                event.put("payload", payload);
            }
        } catch (JSONException e) {
            SessionLog.error("DefaultSH", Log.getStackTraceString(e));
            return;
        }

        synchronized (PlaybackSession.this) {
            events.add(event);
            mutedErrors.add(mutedError);
        }
    }

    @Override
    public void addBeat(String beat) {
        synchronized (this){
            if (closed) {
                return;
            }
            JSONObject beatObj;
            try {
                beatObj = new JSONObject(beat);
                SessionLog.logDebug( "DefaultSH", "save beat: " + beatObj.toString());

            } catch (JSONException e) {
                SessionLog.error("DefaultSH", Log.getStackTraceString(e));
                return;
            }

            synchronized (PlaybackSession.this) {
                beats.add(beatObj);
            }
        }

    }

    @Override
    public void addEvent(String eventName, String payload) {
        synchronized (this){
            if (closed) {
                return;
            }

            JSONObject event = new JSONObject();

            try {
                event.put("name", eventName);
                event.put("time", now());
                if (payload != null) {
                    event.put("payload", payload);
                }
            } catch (JSONException e) {
                SessionLog.error("DefaultSH", Log.getStackTraceString(e));
                return;
            }

            SessionLog.logInfo( "DefaultSH", "save event " + eventName);

            synchronized (PlaybackSession.this) {
                events.add(event);
            }
        }

    }

    @Override
    public void setMediaInfo(String id, String title, int duration, String[] tech) {
        if (closed) {
            return;
        }

        JSONArray techType = new JSONArray();
        if(tech!=null){
            for(String type : tech)
                techType.put(type);
        }

        JSONObject media = new JSONObject();
        try {
            media.put("id", id);
            media.put("title", title);
            media.put("duration", duration);
            media.put("tech",techType);
        } catch (JSONException e) {
            SessionLog.error("DefaultSH", Log.getStackTraceString(e));
            return;
        }

        synchronized (PlaybackSession.this) {
            mediaInfo = media;
            coverageTracker = new CoverageTracker(duration);
        }
    }

    @Override
    public void setUserIdAndTags(String userId, String[] tags) {
        if (closed) {
            return;
        }
        synchronized (PlaybackSession.this) {
            if (userId != null) {
                this.userId = userId;
            }
            if (tags != null) {
                this.tags = tags;
            }
        }
    }

    @Override
    public void setDecoderInfo(JSONArray decoderInfo) {
        if (closed) {
            return;
        }
        synchronized (PlaybackSession.this) {
            this.decoderInfo = decoderInfo;
        }
    }
    @Override
    public void setPerfInfo(JSONObject perfInfo){
        if(closed){
            return;
        }
        synchronized (PlaybackSession.this){
            this.perfInfo = perfInfo;
        }
    }

    @Override
    public void setErrorInfo(JSONObject errorInfo, String errorName, String payload) {
        if (closed) {
            return;
        }

        JSONObject event = new JSONObject();

        try {
            event.put("name", errorName);
            event.put("time", now());
            if (payload != null) {
                event.put("payload", payload);
            }
        } catch (JSONException e) {
            SessionLog.error("DefaultSH", Log.getStackTraceString(e));
            return;
        }

        synchronized (PlaybackSession.this) {
            events.add(event);
            this.errorInfo = errorInfo;
        }
    }

    @Override
    public void setMetaLoadDuration(long metaLoadDuration) {
        if(closed){
            return;
        }
        synchronized (PlaybackSession.this) {
            this.metaLoadDuration = metaLoadDuration;
        }
    }
    @Override
    public void setCaptionSearch(String captionSearch) {
        synchronized (this){
            if (closed) {
                return;
            }
            synchronized (PlaybackSession.this) {
                this.captionSearch = captionSearch;
            }
        }

    }

    @Override
    public void setDrmInfo(JSONObject drmInfo) {
        if (closed) {
            return;
        }
        synchronized (PlaybackSession.this) {
            this.drmInfo = drmInfo;
        }
    }

    @Override
    public void setResumeType(String rType) {
        synchronized (this){
            if (closed) {
                return;
            }
            JSONObject resumed;
            try {
                resumed = new JSONObject();
                resumed.put("type", rType);
                resumed.put("time", now());

                SessionLog.logDebug( "DefaultSH", "Resume Type: " + resumed.toString());

            } catch (JSONException e) {
                SessionLog.error("DefaultSH", Log.getStackTraceString(e));
                return;
            }

            synchronized (PlaybackSession.this) {
                resumeInfo = resumed;
            }
        }

    }

    @Override
    public void setTech(String tech) {
        if (closed) {
            return;
        }
        synchronized (PlaybackSession.this) {
            // The base's tech is kept beyond flushes; this tech is cleared by each flush.
            super.tech = tech;
            this.tech = tech;
        }
    }

    @Override
    public void addTrackSupport(String payload){
        synchronized (this){
            if(closed)
                return;
            JSONObject tracks;
            try {
                tracks = new JSONObject(payload);
                tracks.put("time",now());
                SessionLog.logDebug( "DefaultSH", "save tracks: " + tracks.toString());
            } catch (JSONException e) {
                SessionLog.error("DefaultSH", Log.getStackTraceString(e));
                return;
            }
            synchronized (PlaybackSession.this){
                trackSupportResults.add(tracks);
            }
        }
    }
}
