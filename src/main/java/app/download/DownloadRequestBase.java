/*
 * Base holder for a download request's id, its track key and its media tracks array, all set once
 * by the constructor.
 */
package app.download;

import app.model.MediaTrack2;
import app.model.TrackKey;

public abstract class DownloadRequestBase {

    public final String id;
    public final TrackKey descriptor;
    public final MediaTrack2[] tracks;

    public DownloadRequestBase(String id, TrackKey descriptor, MediaTrack2[] tracks) {
        this.id = id;
        this.descriptor = descriptor;
        this.tracks = tracks;
    }

}
