package app.download;

/**
 * Pairs a request with indices into its tracks array; indices are not checked against the array
 * length here.
 */
public final class TrackSelection {

    public final DownloadRequestBase request;
    public final int[] trackIndices;

    public TrackSelection(DownloadRequestBase request, int[] trackIndices) {
        this.request = request;
        this.trackIndices = trackIndices;
    }

}
