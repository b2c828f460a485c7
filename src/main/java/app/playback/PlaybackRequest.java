/*
 * Groups the init params, a timestamp, a session id, the tracks, a playback speed and a live flag
 * into one immutable holder. The constructor stores each argument as given, so the tracks array
 * and the init params are held by reference.
 */
package app.playback;

import app.model.MediaTrack2;

public final class PlaybackRequest {

    public final boolean isLive;

    public final VdoInitParams initParams;
    public final long timestamp;
    public final String sessionId;
    public final MediaTrack2[] tracks;
    public final float playbackSpeed;

    public PlaybackRequest( VdoInitParams initParams,
                            long timestamp,
                    String sessionId,
                   MediaTrack2[] tracks,
                   float playbackSpeed,
                   boolean isLive) {
        this.initParams = initParams;
        this.timestamp = timestamp;
        this.sessionId = sessionId;
        this.tracks = tracks;
        this.playbackSpeed = playbackSpeed;
        this.isLive = isLive;
    }
}
