package com.ralronia.aegis.player.internal;

import android.content.Intent;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.e8_2;
import androidx.media3.session.s6_2;

import com.ralronia.aegis.player.PlaybackOptions;

import vdo.player.PlayerManager;
import vdo.player.StopCommandCallback;

import java.util.UUID;

public class VdoPlaybackService extends s6_2 implements s6_2.c_2.b_2 {

    private c_2 mediaSession = null;
    private PlayerManager playerManager;
    private String sessionId;

    /**
     * Safe to call twice: both fields are nulled after release.
     */
    private void releaseResources() {
        if (playerManager != null) {
            playerManager.release(getBaseContext(), sessionId);
        }
        playerManager = null;
        if (mediaSession != null) {
            mediaSession.r();
            mediaSession = null;
        }
    }

    @Override
    public c_2 Q(e8_2.f_2 controllerInfo) {
        return mediaSession;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A fresh random id per service instance keys the player instance obtained and released
        // here.
        sessionId = UUID.randomUUID().toString();
        playerManager = PlayerManager.getInstance(getBaseContext(), sessionId);
        ExoPlayer p = playerManager.getPlayer();
        StopCommandCallback callback = new StopCommandCallback(playerManager.getController());
        mediaSession = new c_2.a_2(this, p, callback)
                .a();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Only this back-press mode stops the service when its task is removed; in other modes
        // playback continues.
        if(playerManager.getBackPressBehavior().equals(PlaybackOptions.BackPressBehavior.CONTINUE_PLAYBACK_ON_BACK_PRESS.toString())){
            stopSelf();
            releaseResources();
        }
    }
}
