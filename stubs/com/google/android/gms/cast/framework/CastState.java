/*
 * Stand-in for the Google Cast SDK's CastState values (play-services-cast-framework is not
 * served). Not the real Cast framework.
 */
package com.google.android.gms.cast.framework;

public final class CastState {
    public static final int NOT_CONNECTED = 2;
    public static final int CONNECTED = 4;

    private CastState() {}
}
