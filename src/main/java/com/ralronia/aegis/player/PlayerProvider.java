package com.ralronia.aegis.player;

import app.model.PlayerError;

/** What creates a player for the app: {@link CalvaRixSupportFragment} or {@link CalvaRixPlayerView}. */
public interface PlayerProvider {

    /** Told when the player is ready to use, or why it could not be made. */
    interface InitializationListener {

        /**
         * wasRestored is true when a saved playback state is loaded again, as restorePlaybackState
         * does.
         */
        void onInitializationSuccess(PlayerProvider provider, CalvaRixPlayer player, boolean wasRestored);

        void onInitializationFailure(PlayerProvider provider, PlayerError error);

        void onInitializationDeferred();
    }
}
