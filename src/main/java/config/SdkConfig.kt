package config

/** Settings of the SDK's own work: how many megabytes a video is precached up to. */
class SdkConfig {
    /**
     * Counted in megabytes, not bytes; 50 unless set.
     */
    var maxCacheSizeMb: Long = 50
}
