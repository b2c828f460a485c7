package app.offline.db;

import app.model.MediaTrack2;

/**
 * holds track information for downloadable media
 *
 **/
public final class FetchStatus {

    /**
     * One shared zero-length instance. Its tracks array is stored as given.
     */
    public static final FetchStatus EMPTY = new FetchStatus(new MediaTrack2[0]);

    /**
     * tracks information of the media
     */
    public final MediaTrack2[] tracks;

    /**
     * Stores the array without copying it, so caller changes show through.
     */
    FetchStatus(MediaTrack2[] tracks) {
        this.tracks = tracks;
    }
}
