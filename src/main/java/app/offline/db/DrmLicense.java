package app.offline.db;

/**
 * An offline Widevine licence: the key set id kept with the download, the annotation code and
 * security level the licence server sent, and the licence and playback durations left in
 * seconds.
 */
public final class DrmLicense {
    /**
     * Stored as passed and not copied, so a later change to the caller's array shows here.
     */
    public final byte[] keySetId;
    public final String annotationCode;
    public final String securityLevel;
    /**
     * Both durations are the seconds left, not end times.
     */
    public final long licenseDurationSec;
    public final long playbackDurationSec;

    public DrmLicense(byte[] keySetId, String annotationCode, String securityLevel,
                      long licenseDurationSec, long playbackDurationSec) {
        this.keySetId = keySetId;
        this.annotationCode = annotationCode;
        this.securityLevel = securityLevel;
        this.licenseDurationSec = licenseDurationSec;
        this.playbackDurationSec = playbackDurationSec;
    }
}
