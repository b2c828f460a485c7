package vdo.player;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.PlaybackStatsListener;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import download.DownloadUtil;

import java.util.HashMap;
import java.util.Map;

import app.offline.db.DbAdapter;

import com.ralronia.aegis.player.PlaybackSettings;

/**
 * Holds one ExoPlayer per player id, built with the SDK's licence requests (the DRM parameters
 * travel in the licence request headers), retry policy, analytics monitor and the app's
 * {@link PlaybackSettings}.
 */
public class PlayerManager {

    /**
     * One manager per player id. Only the synchronized getInstance and release touch this map, so
     * the class lock guards it.
     */
    private static final Map<String, PlayerManager> instances = new HashMap<>();

    private final ExoPlayer player;
    private final SharedPreferences settings;
    private VdoServiceMonitor monitor;

    private PlayerManager(Context context) {
        settings = context.getSharedPreferences(PlaybackSettings.PREFERENCES, Context.MODE_PRIVATE);
        // The stored max caps the min buffer, and the min caps both playback thresholds, because
        // DefaultLoadControl rejects a min above the max or a threshold above the min. A stored
        // max of 1000 makes the min 1000 and both thresholds at most 1000.
        int maxBufferMs = settings.getInt(PlaybackSettings.MAX_BUFFER_MS, DefaultLoadControl.DEFAULT_MAX_BUFFER_MS);
        int minBufferMs = Math.min(DefaultLoadControl.DEFAULT_MIN_BUFFER_MS, maxBufferMs);
        player = new ExoPlayer.Builder(context)
                .setLoadControl(new DefaultLoadControl.Builder().setBufferDurationsMs(minBufferMs, maxBufferMs,
                        Math.min(DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS, minBufferMs),
                        Math.min(DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS, minBufferMs)).build())
                .setMediaSourceFactory(new DefaultMediaSourceFactory(DownloadUtil.getDataSourceFactory(context))
                        .setDrmSessionManagerProvider(new DrmSessionManagerProvider(context))
                        .setLoadErrorHandlingPolicy(new PlaybackRetryPolicy()))
                .build();
        // The lambda reads monitor only when stats arrive, not now. Monitor is assigned on the
        // next line, so stats must not be reported before that line runs.
        PlaybackStatsListener stats = new PlaybackStatsListener(true, (eventTime, playbackStats) -> monitor.onPlaybackStatsReady(eventTime, playbackStats));
        monitor = new VdoServiceMonitor(context, player, DbAdapter.getInstance(context), stats);
        player.addListener(monitor);
        player.addAnalyticsListener(monitor);
    }

    public static synchronized PlayerManager getInstance(Context context, String id) {
        PlayerManager manager = instances.get(id);
        if (manager == null) {
            // The application context is used because the manager lives on in the static map after
            // the caller's activity is gone.
            manager = new PlayerManager(context.getApplicationContext());
            instances.put(id, manager);
        }
        return manager;
    }

    public static synchronized void release(Context context, String id) {
        // Removing the entry first makes a second release for the same id do nothing.
        PlayerManager manager = instances.remove(id);
        if (manager != null) {
            // The monitor is unregistered and released while its player still exists. The player
            // is released last.
            manager.monitor.unregister();
            manager.monitor.release();
            manager.player.release();
        }
    }

    public ExoPlayer getPlayer() {
        return player;
    }

    /** A media session's Stop command ends the analytics session before the player stops. */
    public StopCommandListener getController() {
        // Each call returns a new listener bound to this manager's monitor.
        return monitor::stopSession;
    }

    /** The {@link PlaybackSettings.PlaybackMode} the app applied, by name. */
    public String getBackPressBehavior() {
        return settings.getString(PlaybackSettings.PLAYBACK_MODE, PlaybackSettings.PlaybackMode.DEFAULT.toString());
    }
}
