/*
 * Stand-in for the Google Cast SDK's MediaStatus (play-services-cast is not served): the members
 * the SDK calls. Not the real Cast SDK.
 */
package com.google.android.gms.cast;

public final class MediaStatus {
    public static final int PLAYER_STATE_UNKNOWN = 0;
    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;
    public static final int PLAYER_STATE_BUFFERING = 4;

    private final double playbackRate;
    private final double streamVolume;

    /**
     * The Cast SDK has no such public constructor.
     */
    public MediaStatus(double playbackRate, double streamVolume) {
        this.playbackRate = playbackRate;
        this.streamVolume = streamVolume;
    }

    public double getPlaybackRate() { return playbackRate; }
    public double getStreamVolume() { return streamVolume; }
}
