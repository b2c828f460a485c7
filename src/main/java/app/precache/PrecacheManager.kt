package app.precache

import android.content.Context
import android.net.Uri
import androidx.media3.datasource.cache.CacheDataSource
import androidx.work.WorkManager
import com.ralronia.aegis.player.internal.cache.VideoPreloadWorker
import download.DownloadUtil
import fetch.MetaFetcher
import fetch.MetaParser

/**
 * Precaches a video before it is played: its meta is fetched as the player fetches it, and a
 * VideoPreloadWorker fills the player's cache with the start of its DASH stream (up to the
 * builder's size) and stores its poster and meta for the player to find.
 */
class PrecacheManager private constructor(private val context: Context, private val builder: PrecacheBuilder) {

    fun startPrecaching(mediaId: String, customPlayerId: String?, languageCode: String?) {
        // This URL is also passed on by its path, so the worker stores the meta where the player
        // looks for it.
        var metaUrl = "https://dev.ralronia.com/api/meta/$mediaId"
        // A null or empty player id adds no player segment to the URL.
        if (!customPlayerId.isNullOrEmpty()) {
            metaUrl += "/player/$customPlayerId"
        }
        MetaFetcher(context).start(metaUrl, languageCode, mediaId, object : MetaFetcher.Listener {
            override fun onSuccess(tag: Any?, code: Int, meta: String, requestTimeMs: Long, url: String?, language: String?) {
                val parser = MetaParser(meta)
                // The DASH manifest is preferred; the other kind is tried only when there is no
                // DASH one.
                val manifest = parser.getManifestUrl("dash").ifEmpty { parser.getManifestUrl("h6") }
                // With neither kind of manifest, no work is enqueued.
                if (manifest.isEmpty()) {
                    return
                }
                val cache = DownloadUtil.getDownloadCache(context)
                val cacheDataSource = CacheDataSource.Factory()
                    .setCache(cache)
                    .setUpstreamDataSourceFactory(DownloadUtil.getHttpDataSourceFactory())
                // The path of this absolute https URL is never null, so the !! holds. A null
                // language goes on as an empty string.
                val request = VideoPreloadWorker.createRequest(
                    cacheDataSource, cache, mediaId, Uri.parse(manifest), meta,
                    Uri.parse(metaUrl).path!!, language ?: "", parser.createPlayerConfig(mediaId, null), builder.config
                )
                WorkManager.getInstance(context).enqueue(request)
            }

            // A failure or a retry enqueues nothing.
            override fun onFailure(tag: Any?, code: Int, error: String?, throwable: Throwable?, url: String?, language: String?) {}

            override fun onRetry(tag: Any?, code: Int, url: String?, http2: Boolean) {}
        })
    }

    companion object {
        /**
         * The application context is kept, so the manager and its fetcher hold no activity.
         */
        @JvmStatic
        fun create(context: Context, builder: PrecacheBuilder): PrecacheManager =
            PrecacheManager(context.applicationContext, builder)
    }
}
