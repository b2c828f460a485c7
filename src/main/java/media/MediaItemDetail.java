package media;

/** The stored meta and annotation code of the media item last played. */
public class MediaItemDetail {
    private final String meta;
    private final String annotationCode;

    /**
     * Only meta and annotationCode are stored; the getters return them as given, null included.
     */
    public MediaItemDetail(String mediaId, String sessionId, String meta, String annotationCode) {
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
