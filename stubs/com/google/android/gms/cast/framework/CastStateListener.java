/*
 * Stand-in for the Google Cast SDK's CastStateListener (play-services-cast-framework is not
 * served). Not the real Cast framework.
 */
package com.google.android.gms.cast.framework;

public interface CastStateListener {
    void onCastStateChanged(int newState);
}
