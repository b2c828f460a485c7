package subtitles;

import captions.Cue;

import java.util.List;

/** A parsed caption file: its cues in file order. */
public class Subtitle {
    private final List<Cue> cues;

    public Subtitle(List<Cue> cues) {
        // The list is stored as given, not copied, so later changes by the caller show through
        // getCues.
        this.cues = cues;
    }

    public List<Cue> getCues() {
        return cues;
    }
}
