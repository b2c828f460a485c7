package captions;

import java.util.List;

/** Receives the cues that a caption search found, or why it found none. */
public interface CaptionListener {

    enum CaptionError {
        NETWORK_ERROR,
        INVALID_FILE_URL,
        UNABLE_TO_PARSE_CAPTION_FILE,
        CAPTION_NOT_SELECTED
    }

    /**
     * An empty list means nothing matched; failures come through onCaptionError.
     */
    void onCaptionsLoaded(List<Cue> cues);

    void onCaptionError(CaptionError error);
}
