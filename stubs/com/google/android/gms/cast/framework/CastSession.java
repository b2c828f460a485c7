/*
 * Stand-in for the Google Cast SDK's CastSession (play-services-cast-framework is not served): a
 * session with the stand-in receiver. Not the real Cast framework.
 */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSession extends Session {
    private final CastDevice device;
    private final RemoteMediaClient remoteMediaClient = new RemoteMediaClient();

    CastSession(String sessionId, CastDevice device) {
        super(sessionId);
        this.device = device;
    }

    /**
     * Never null here; the real one is null when disconnected.
     */
    public RemoteMediaClient getRemoteMediaClient() {
        return remoteMediaClient;
    }

    public CastDevice getCastDevice() {
        return device;
    }
}
