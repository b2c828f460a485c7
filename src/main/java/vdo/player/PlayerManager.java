package vdo.player;

import android.content.Context;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.PlaybackStatsListener;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.util.HashMap;
import java.util.Map;

import app.offline.db.DbAdapter;

/**
 * Holds one ExoPlayer per player id, built with the SDK's licence requests (the DRM parameters
 * travel in the licence request headers), retry policy and analytics monitor.
 */
public class PlayerManager {

    private static final Map<String, PlayerManager> instances = new HashMap<>();

    private final ExoPlayer player;
    private VdoServiceMonitor monitor;

    private PlayerManager(Context context) {
        player = new ExoPlayer.Builder(context)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(context)
                        .setDrmSessionManagerProvider(new DrmSessionManagerProvider(context))
                        .setLoadErrorHandlingPolicy(new PlaybackRetryPolicy()))
                .build();
        PlaybackStatsListener stats = new PlaybackStatsListener(true, (eventTime, playbackStats) -> monitor.onPlaybackStatsReady(eventTime, playbackStats));
        monitor = new VdoServiceMonitor(context, player, DbAdapter.getInstance(context), stats);
        player.addListener(monitor);
        player.addAnalyticsListener(monitor);
    }

    public static synchronized PlayerManager getInstance(Context context, String id) {
        PlayerManager manager = instances.get(id);
        if (manager == null) {
            manager = new PlayerManager(context.getApplicationContext());
            instances.put(id, manager);
        }
        return manager;
    }

    public static synchronized void release(Context context, String id) {
        PlayerManager manager = instances.remove(id);
        if (manager != null) {
            manager.monitor.unregister();
            manager.monitor.release();
            manager.player.release();
        }
    }

    public ExoPlayer getPlayer() {
        return player;
    }
}
