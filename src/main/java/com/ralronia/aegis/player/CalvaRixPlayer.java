package com.ralronia.aegis.player;

import ads.AdListener;
import app.model.MediaTrack2;
import app.model.PlayerError;
import app.model.PlayerOption;
import app.model.TrackKey;
import app.playback.PlaybackTimeline;
import app.playback.VdoInitParams;
import captions.CaptionListener;

/**
 * The player an app gets from {@link CalvaRixSupportFragment} or {@link CalvaRixPlayerView}: load, control and
 * observe playback. The same calls drive a Cast receiver.
 */
public interface CalvaRixPlayer {

    boolean isPlaying();

    void play();

    float getPlaybackSpeed();

    /**
     * The tracks in use now; the full set comes from getAvailableTracks.
     */
    MediaTrack2[] getSelectedTracks();

    void setAdListener(AdListener adListener);

    void searchCaptions(String query, CaptionListener listener); // in the selected captions

    void addPlaybackEventListener(PlaybackEventListener listener);

    MediaTrack2[] getAvailableTracks();

    long getBufferedPosition(); // ms

    /**
     * False when quality is forced to one track; the control view then marks no video row as
     * selected.
     */
    boolean isAdaptive();

    void load(VdoInitParams params);

    long getCurrentPosition(); // ms

    PlayerOption getPlayerOption();

    /**
     * Returns Object, so callers must cast the value for the key they ask for.
     */
    Object getPlaybackProperty(String key); // "totalPlayed" or "totalCovered"

    void removePlaybackEventListener(PlaybackEventListener listener);

    boolean isSeekable();

    TrackKey getMediaInfo();

    void selectTracks(MediaTrack2[] tracks);

    long getDuration(); // ms

    int getPlayerState(); // a Player.STATE_* value

    void setPlayWhenReady(boolean playWhenReady);

    void seekTo(long position); // ms

    void setPlaybackSpeed(float speed);

    PlaybackTimeline getTimeline();

    boolean getPlayWhenReady();

    int getAudioSessionId();

    void clearVideoSurface();

    void stop();

    /**
     * A released player is not used again; CalvaRixPlayerView creates a new one when it needs one.
     */
    void release();

    /** Playback events, delivered on the main thread. */
    interface PlaybackEventListener {

        void onMediaEnded(VdoInitParams params);

        /**
         * Position in ms, the same units as getCurrentPosition.
         */
        void onProgress(long position);

        void onPlayerOptionReady(PlayerOption playerOption);

        void onBufferUpdate(long bufferedPosition);

        void onTimelineChanged(PlaybackTimeline timeline, int reason);

        void onLoaded(VdoInitParams params);

        void onLoading(VdoInitParams params);

        void onLoadError(VdoInitParams params, PlayerError error);

        void onPlaybackSpeedChanged(float speed);

        void onTracksChanged(MediaTrack2[] tracks, MediaTrack2[] selectedTracks);

        void onError(VdoInitParams params, PlayerError error); // playback error

        /**
         * playbackState takes the same Player.STATE_* values as getPlayerState.
         */
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);
    }
}
