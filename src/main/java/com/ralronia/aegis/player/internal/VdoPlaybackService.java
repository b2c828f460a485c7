/*
 * A media3 MediaLibraryService. On creation it gets a PlayerManager for a fresh random session id,
 * wraps that manager's ExoPlayer in a MediaLibrarySession with a StopCommandCallback, and returns
 * that one session to every controller. Resources are released on destroy, and also when the task
 * is removed while the back press behavior equals CONTINUE_PLAYBACK_ON_BACK_PRESS.
 */
package com.ralronia.aegis.player.internal;

import android.content.Intent;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.MediaSession;

import com.ralronia.aegis.player.PlaybackSettings;

import vdo.player.PlayerManager;
import vdo.player.StopCommandCallback;

import java.util.UUID;

public class VdoPlaybackService extends MediaLibraryService implements MediaLibraryService.MediaLibrarySession.Callback {

    private MediaLibrarySession mediaSession = null;
    private PlayerManager playerManager;
    /**
     * The same id is passed to getInstance and to release, so the release targets the manager
     * created in onCreate.
     */
    private String sessionId;

    /**
     * Null checks and nulling make a second call a no-op, which matters because onTaskRemoved
     * releases and stopSelf then leads to onDestroy releasing again.
     */
    private void releaseResources() {
        if (playerManager != null) {
            playerManager.release(getBaseContext(), sessionId);
        }
        playerManager = null;
        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }
    }

    @Override
    public MediaLibrarySession onGetSession(MediaSession.ControllerInfo controllerInfo) {
        // After release this returns null, which media3 treats as rejecting the controller's
        // connection.
        return mediaSession;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sessionId = UUID.randomUUID().toString();
        playerManager = PlayerManager.getInstance(getBaseContext(), sessionId);
        ExoPlayer p = playerManager.getPlayer();
        StopCommandCallback callback = new StopCommandCallback(playerManager.getController());
        mediaSession = new MediaLibrarySession.Builder(this, p, callback)
                .build();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // The stored behavior string is compared with the enum constant's toString, so it must
        // match that text exactly.
        if(playerManager.getBackPressBehavior().equals(PlaybackSettings.PlaybackMode.CONTINUE_PLAYBACK_ON_BACK_PRESS.toString())){
            // Resources are released right away instead of waiting for onDestroy.
            stopSelf();
            releaseResources();
        }
    }
}
