/*
 * Stand-in for the Google Cast SDK's RemoteMediaClient (play-services-cast-framework is not
 * served), with a fake receiver behind it: it takes load, play, pause, seek, setPlaybackRate and
 * stop, keeps the item's position on the device clock while playing, and answers each request
 * with a status update on the main thread and progress to its listeners. Not the real Cast
 * framework; it plays nothing.
 */
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class RemoteMediaClient {
    public abstract static class Callback {
        public void onStatusUpdated() {}

        public void onMetadataUpdated() {}

        public void onQueueStatusUpdated() {}

        public void onPreloadStatusUpdated() {}

        public void onSendingRemoteMediaRequest() {}

        public void onAdBreakStatusUpdated() {}
    }

    public interface ProgressListener {
        void onProgressUpdated(long progressMs, long durationMs);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
    private final Map<ProgressListener, Long> progressListeners = new ConcurrentHashMap<>();
    private MediaInfo mediaInfo;
    private int playerState = MediaStatus.PLAYER_STATE_IDLE;
    private long positionMs;
    private long playingSince;
    private long durationMs;
    private double rate = 1;

    public void registerCallback(Callback callback) {
        callbacks.add(callback);
    }

    public void unregisterCallback(Callback callback) {
        callbacks.remove(callback);
    }

    public void addProgressListener(ProgressListener listener, long periodMs) {
        progressListeners.put(listener, periodMs);
        main.postDelayed(() -> reportProgress(listener), periodMs);
    }

    public void removeProgressListener(ProgressListener listener) {
        progressListeners.remove(listener);
    }

    /** The receiver buffers the item, then plays it or holds it paused. */
    public void load(MediaLoadRequestData request) {
        mediaInfo = request.getMediaInfo();
        positionMs = Math.max(0, request.getCurrentTime());
        // Taken from the sender's customData rather than the item's stream duration, which the
        // real client reports; without that meta it stays 0, and seeks then clamp to 0.
        durationMs = readDuration(mediaInfo);
        setState(MediaStatus.PLAYER_STATE_BUFFERING);
        boolean autoplay = request.getAutoplay() == null || request.getAutoplay();
        main.post(() -> setState(autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED));
    }

    public void play() {
        if (mediaInfo != null) {
            setState(MediaStatus.PLAYER_STATE_PLAYING);
        }
    }

    public void pause() {
        if (mediaInfo != null) {
            setState(MediaStatus.PLAYER_STATE_PAUSED);
        }
    }

    public void seek(MediaSeekOptions options) {
        if (mediaInfo != null) {
            positionMs = Math.max(0, Math.min(options.getPosition(), durationMs));
            playingSince = SystemClock.uptimeMillis();
            notifyStatus();
        }
    }

    public void setPlaybackRate(double playbackRate) {
        positionMs = getApproximateStreamPosition();
        playingSince = SystemClock.uptimeMillis();
        rate = playbackRate;
        notifyStatus();
    }

    public void stop() {
        mediaInfo = null;
        setState(MediaStatus.PLAYER_STATE_IDLE);
    }

    public void requestStatus() {
        // Answered with the state already held; no receiver is asked, unlike the real client.
        main.post(this::notifyStatus);
    }

    public long getApproximateStreamPosition() {
        if (playerState != MediaStatus.PLAYER_STATE_PLAYING) {
            return positionMs;
        }
        long position = positionMs + (long) ((SystemClock.uptimeMillis() - playingSince) * rate);
        return Math.min(position, durationMs);
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public MediaStatus getMediaStatus() {
        return new MediaStatus(rate, 1);
    }

    public int getPlayerState() {
        return playerState;
    }

    public long getStreamDuration() {
        return durationMs;
    }

    public boolean hasMediaSession() {
        return mediaInfo != null;
    }

    public boolean isPaused() {
        return playerState == MediaStatus.PLAYER_STATE_PAUSED;
    }

    private void setState(int state) {
        positionMs = getApproximateStreamPosition();
        playingSince = SystemClock.uptimeMillis();
        playerState = state;
        notifyStatus();
    }

    private void notifyStatus() {
        for (Callback callback : callbacks) {
            callback.onStatusUpdated();
        }
    }

    /** Progress while listened to; at the end of the item the receiver goes idle. */
    private void reportProgress(ProgressListener listener) {
        Long period = progressListeners.get(listener);
        if (period == null) {
            return;
        }
        if (mediaInfo != null) {
            long position = getApproximateStreamPosition();
            listener.onProgressUpdated(position, durationMs);
            if (playerState == MediaStatus.PLAYER_STATE_PLAYING && position >= durationMs) {
                mediaInfo = null;
                setState(MediaStatus.PLAYER_STATE_IDLE);
            }
        }
        main.postDelayed(() -> reportProgress(listener), period);
    }

    /** The item's length as the receiver learns it: the "duration" (s) of the meta the sender put in customData. */
    private static long readDuration(MediaInfo info) {
        JSONObject custom = info != null ? info.getCustomData() : null;
        try {
            return custom != null ? new JSONObject(custom.optString("meta", "{}")).optLong("duration") * 1000 : 0;
        } catch (org.json.JSONException e) {
            return 0;
        }
    }
}
