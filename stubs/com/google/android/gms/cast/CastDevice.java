/*
 * Stand-in for the Google Cast SDK's CastDevice (play-services-cast is not served): the members
 * the SDK calls. Not the real Cast SDK.
 */
package com.google.android.gms.cast;

public class CastDevice {
    private final String friendlyName;

    /**
     * The Cast SDK has no such public constructor.
     */
    public CastDevice(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }
}
