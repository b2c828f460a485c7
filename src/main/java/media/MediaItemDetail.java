package media;

/** The stored meta of the media item last played, its analytics session and annotation code. */
public class MediaItemDetail {
    private final String mediaId;
    private final String sessionId;
    private final String meta;
    private final String annotationCode;

    public MediaItemDetail(String mediaId, String sessionId, String meta, String annotationCode) {
        this.mediaId = mediaId;
        this.sessionId = sessionId;
        this.meta = meta;
        this.annotationCode = annotationCode;
    }

    public String getMeta() {
        return meta;
    }

    public String getAnnotationCode() {
        return annotationCode;
    }
}
