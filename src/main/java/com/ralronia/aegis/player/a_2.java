package com.ralronia.aegis.player;

import app.model.PlayerError;

/** What creates a player for the app: {@link CalvaRixSupportFragment} or {@link j_2}. */
public interface a_2 {

    /** Told when the player is ready to use, or why it could not be made. */
    interface a_3 {

        void k(a_2 provider, b_2 player, boolean wasRestored);

        void o(a_2 provider, PlayerError error);

        void f(); // initialization deferred
    }
}
