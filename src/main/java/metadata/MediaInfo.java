package metadata;

import app.playback.VdoInitParams;

/** What a player's media item carries: offline or not, its id and its init params. */
public class MediaInfo {
    private final boolean offline;
    private final String mediaId;
    private final VdoInitParams initParams;

    /**
     * meta is not stored; only offline, mediaId and initParams are kept.
     */
    public MediaInfo(boolean offline, String meta, String mediaId, VdoInitParams initParams) {
        this.offline = offline;
        this.mediaId = mediaId;
        this.initParams = initParams;
    }

    public boolean isOffline() {
        return offline;
    }

    /**
     * Returns the mediaId passed to the constructor, which may be null.
     */
    public String getId() {
        return mediaId;
    }

    public VdoInitParams getInitParams() {
        return initParams;
    }
}
