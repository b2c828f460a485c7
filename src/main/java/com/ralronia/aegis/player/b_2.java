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
 * The player an app gets from {@link CalvaRixSupportFragment} or {@link j_2}: load, control and
 * observe playback. The same calls drive a Cast receiver.
 */
public interface b_2 {

    boolean I(); // is playing

    void J(); // play

    float K(); // playback speed

    MediaTrack2[] L(); // selected tracks

    void M(AdListener adListener);

    void N(String query, CaptionListener listener); // search the selected caption

    void O(a_2 listener); // add listener

    MediaTrack2[] P(); // all tracks

    long Q(); // buffered position, ms

    boolean R(); // adaptive quality

    void S(VdoInitParams params); // load

    long T(); // position, ms

    PlayerOption U();

    Object V(String key); // "totalPlayed" or "totalCovered"

    void W(a_2 listener); // remove listener

    boolean X(); // seekable

    TrackKey Y();

    void Z(MediaTrack2[] tracks); // select tracks

    long c(); // duration, ms

    int e(); // playback state

    void g(boolean playWhenReady);

    void h(long position); // seek, ms

    void i(float speed);

    PlaybackTimeline k();

    boolean l(); // play when ready

    int m(); // audio session id

    void p(); // clear the video surface

    void stop();

    void release();

    /** Playback events, delivered on the main thread. */
    interface a_2 {

        void a(VdoInitParams params); // ended

        void b(long position); // progress

        void c(PlayerOption playerOption);

        void d(long bufferedPosition);

        void e(PlaybackTimeline timeline, int reason);

        void g(VdoInitParams params); // loaded

        void h(VdoInitParams params); // loading

        void j(VdoInitParams params, PlayerError error); // load error

        void l(float speed);

        void m(MediaTrack2[] tracks, MediaTrack2[] selectedTracks);

        void n(VdoInitParams params, PlayerError error); // playback error

        void onPlayerStateChanged(boolean playWhenReady, int playbackState);
    }
}
