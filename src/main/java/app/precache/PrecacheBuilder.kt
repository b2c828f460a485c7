package app.precache

import config.SdkConfig

/** How a video is precached: up to how many megabytes. */
class PrecacheBuilder {
    internal val config = SdkConfig()

    fun setCacheSizeInMb(cacheSizeInMb: Int): PrecacheBuilder {
        // Widened to long and stored as given, in megabytes; the value is not range-checked here.
        config.maxCacheSizeMb = cacheSizeInMb.toLong()
        return this
    }
}
