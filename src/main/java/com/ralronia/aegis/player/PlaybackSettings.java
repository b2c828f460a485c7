package com.ralronia.aegis.player;

import android.content.Context;

import androidx.media3.exoplayer.DefaultLoadControl;

/**
 * Settings an app applies once for the players it creates afterwards: how far ahead the player
 * buffers, and whether playback goes on in the background.
 */
public final class PlaybackSettings {
    /**
     * A private preferences file; the two keys below name its entries.
     */
    public static final String PREFERENCES = "com_ralronia_aegis_playback";
    public static final String MAX_BUFFER_MS = "maxBufferMs";
    public static final String PLAYBACK_MODE = "playbackMode";

    public enum PlaybackMode {
        DEFAULT,
        CONTINUE_PLAYBACK_ON_BACK_PRESS,
        CONTINUE_PLAYBACK_ON_APP_EXIT
    }

    private final int maxBufferMs;
    private final PlaybackMode playbackMode;

    private PlaybackSettings(int maxBufferMs, PlaybackMode playbackMode) {
        this.maxBufferMs = maxBufferMs;
        this.playbackMode = playbackMode;
    }

    /**
     * apply updates the in-memory values at once and writes to disk later, so a player created
     * right after reads the new values. The mode is stored by its enum name, so renaming a
     * constant changes what is stored.
     */
    public void applyTo(Context context) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putInt(MAX_BUFFER_MS, maxBufferMs)
                .putString(PLAYBACK_MODE, playbackMode.toString())
                .apply();
    }

    public static final class Builder {
        /**
         * Defaults to media3's own maximum buffer, so an untouched builder matches a stock load
         * control.
         */
        private int maxBufferMs = DefaultLoadControl.DEFAULT_MAX_BUFFER_MS;
        private PlaybackMode playbackMode = PlaybackMode.DEFAULT;

        public Builder setMaxBufferMs(int maxBufferMs) {
            // Saved as given; this value is not range-checked.
            this.maxBufferMs = maxBufferMs;
            return this;
        }

        public Builder setPlaybackMode(PlaybackMode playbackMode) {
            this.playbackMode = playbackMode;
            return this;
        }

        public PlaybackSettings build() {
            return new PlaybackSettings(maxBufferMs, playbackMode);
        }
    }
}
