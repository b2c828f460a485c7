package app.playback;

import androidx.media3.common.Timeline;

/** The timeline of what the player holds, window by window. */
public class PlaybackTimeline {

    /**
     * Shared instance over media3's empty timeline; getWindow on it fails for every index.
     */
    public static final PlaybackTimeline EMPTY = new PlaybackTimeline(Timeline.EMPTY);

    private final Timeline timeline;

    public PlaybackTimeline(Timeline timeline) {
        this.timeline = timeline;
    }

    public Timeline.Window getWindow(int windowIndex) {
        // A new Window on each call, so callers may keep it. An index outside the timeline fails
        // inside Timeline.
        return timeline.getWindow(windowIndex, new Timeline.Window());
    }
}
