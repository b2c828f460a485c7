package app.download;

/**
 * Pairs a playbackInfo with indices into its tracks array; indices are not checked against the array
 * length here.
 */
public final class TrackSelection {

    public final DownloadRequestBase playbackInfo;
    public final int[] trackIndices;

    public TrackSelection(DownloadRequestBase playbackInfo, int[] trackIndices) {
        this.playbackInfo = playbackInfo;
        this.trackIndices = trackIndices;
    }

}
