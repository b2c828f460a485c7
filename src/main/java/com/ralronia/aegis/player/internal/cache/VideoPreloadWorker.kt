/*
 * Prefetches the start of a DASH or HLS stream, and its poster image, into a shared media cache as
 * background WorkManager work. createRequest stores the cache, data source factory and config in
 * companion fields and packs the media and caption details into the request's input data. doWork
 * later unpacks that data and hands it to startPreload. startPreload picks a Media3 downloader by
 * manifest type, attaches subtitles, starts the poster fetch and downloads until a byte limit, all
 * inside a GlobalScope coroutine. createRequest must run in the same process before the work
 * executes, because it is the only place that sets the companion fields.
 */
package com.ralronia.aegis.player.internal.cache

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.media3.exoplayer.dash.offline.DashDownloader
import config.SdkConfig
import app.offline.db.DbAdapter
import download.DownloadUtil
import download.FileDownloadHelper
import androidx.media3.exoplayer.hls.offline.HlsDownloader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.model.PlayerOption
import androidx.media3.common.MediaItem
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.SimpleCache
import java.io.File

class VideoPreloadWorker(context: Context, workerParameters: WorkerParameters) : Worker(context, workerParameters) {
    private val tag = "VideoPreloadWorker"

    private var job: Job? = null

    companion object {
        /**
         * Companion state is shared by every instance and replaced on each createRequest call, so
         * a worker uses whichever cache, factory and config were passed most recently, not
         * necessarily those of its own request.
         */
        private var cache: SimpleCache? = null
        /**
         * Lateinit: a worker that runs before any createRequest call in this process throws
         * UninitializedPropertyAccessException when startPreload builds a downloader.
         */
        private lateinit var  mCacheDataSource:    CacheDataSource.Factory
        private var config:    SdkConfig = SdkConfig()
        internal fun createRequest(
            mCacheDataSource: CacheDataSource.Factory,
            cache: SimpleCache,
            mediaId: String,
            manifestUri: Uri,
            metaData: String,
            metaUrl: String,
            languageCode: String,
            playerOption: PlayerOption,
            config:    SdkConfig,
        ): OneTimeWorkRequest {
            this.cache = cache
            this.mCacheDataSource = mCacheDataSource
            this.config = config

            // The three lists are filled in step, so index i in each describes the same caption;
            // addSubtitles relies on this pairing.
            val captionUrls = ArrayList<String?>()
            val captionLabels = ArrayList<String?>()
            val captionLangs = ArrayList<String?>()

            playerOption.captions?.forEach {
                captionUrls.add(it.url)
                captionLabels.add(it.label)
                captionLangs.add(it.lang)
            }
            // The keys written here must match the ones doWork reads back.
            val data: Data =
                Data.Builder()
                    .putString("manifest_uri", manifestUri.toString())
                    .putStringArray("caption_urls", captionUrls.toTypedArray())
                    .putStringArray("caption_labels", captionLabels.toTypedArray())
                    .putStringArray("caption_langs", captionLangs.toTypedArray())
                    .putString("meta_data", metaData)
                    .putString("meta_url", metaUrl)
                    .putString("media_id", mediaId)
                    .putString("language_code", languageCode)
                    .putBoolean(
                        "audio_only",
                        playerOption.isAudioOnly
                    )
                    .putString("poster_url", if(playerOption.posters?.isNotEmpty() == true) playerOption.posters!![0].url else "")
                    .build()
            return OneTimeWorkRequest.Builder(VideoPreloadWorker::class.java)
                .setInputData(data).build()
        }
    }

    private suspend fun downloadPoster(context: Context, url: String, fileName: String): String? {
        val posterDir:File = DownloadUtil.getDownloadDirectory(context)
        // Keeps only the last path segment, so "/img/a.jpg" is saved as posters/a.jpg inside the
        // download directory; two posters with the same file name share one path.
        val posterName = Uri.parse(url).lastPathSegment
        val filePath = File(posterDir, "posters/$posterName")
        val filePathString = filePath.absolutePath

     return   withContext(Dispatchers.IO) {
            var isComplete = false
            val fileDownloadHelper = FileDownloadHelper()
            fileDownloadHelper.setListener {
                       isComplete = true
            }
            fileDownloadHelper.startDownload(url,filePathString,fileName)
            // Block until the listener reports that the download has finished
            while(!isComplete){
                // Polls every 100 ms on an IO thread, holding it until the helper's listener flips
                // the flag.
                Thread.sleep(100)
            }
           // The computed path is returned once the listener fires, without checking whether the
           // file exists.
           return@withContext filePathString
        }
    }

    private fun getMimeType(url: String): String {
        // Matching is case-insensitive and on the end of the whole string, so "master.M3U8" maps
        // to HLS, while a URL ending in a query string such as "a.mpd?x=1" gets the unknown type.
        return when {
            url.endsWith(".mpd", true) -> "application/dash+xml"
            url.endsWith(".m3u8", true) -> "application/x-mpegURL"
            else -> "video/x-unknown"
        }
    }

    private fun addSubtitles(
        captionUrls: Array<String>?,
        captionLabels: Array<String>?,
        captionLangs: Array<String>?,
        mediaItem: MediaItem
    ): MediaItem {
        return try {
            // i walks all three caption arrays together, one step per URL.
            var i = 0
            val subtitles = ArrayList<MediaItem.SubtitleConfiguration>()
            captionUrls?.let {
                it.forEach {
                    // If the label or language array is shorter than the URL array, get(i) throws;
                    // the catch then returns the item without any subtitles.
                    val subData =
                        MediaItem.SubtitleConfiguration.Builder(Uri.parse(it))
                            .setMimeType("text/vtt")
                            .setLanguage(captionLangs?.get(i))
                            .setLabel(
                                captionLabels?.get(i)
                            )
                            .build()
                    subtitles.add(subData)
                    i++
                }
            }
            mediaItem.buildUpon().setSubtitleConfigurations(subtitles).build()
        } catch (e:Exception){
            return mediaItem
        }
    }

    private fun startPreload(
        maxCacheSizeMb: Long,
        mediaId: String,
        metaData: String,
        metaUrl: String,
        languageCode: String?,
        posterUrl: String?,
        manifestUriStr: String,
        captionUrls: Array<String>?,
        captionLabels: Array<String>?,
        captionLangs: Array<String>?,
        audioOnly: Boolean,
        mimeType: String
    ) {
        // Converts megabytes to bytes; for example 50 MB gives 50 × 1024 × 1024 = 52,428,800
        // bytes.
        val maxCacheSizeBytes = maxCacheSizeMb * 1024 * 1024
        try {
            val manifestUri = Uri.parse(manifestUriStr)
            // The preload runs outside the worker's lifecycle, so doWork reports success as soon
            // as this coroutine is launched, not when the download ends.
            job = GlobalScope.launch(Dispatchers.IO) {
                    val mediaItem = MediaItem.Builder()
                        .setUri(manifestUri)
                        .setMimeType(mimeType)
                var subtitleMediaItem: MediaItem = mediaItem.build()
                if (captionUrls?.isNotEmpty() == true) {
                    subtitleMediaItem = addSubtitles(
                        captionUrls,
                        captionLabels,
                        captionLangs,
                        subtitleMediaItem
                    )
                }
                // Only the DASH type takes this branch; both HLS and the unknown type fall through
                // to HlsDownloader.
                if(mimeType == "application/dash+xml" ){
                    val downloadHelper =
                        DashDownloader(
                            subtitleMediaItem,
                            mCacheDataSource
                        )
                    // The poster fetch is launched in its own coroutine, so it runs alongside the
                    // stream download.
                    if (!posterUrl.isNullOrEmpty()) {
                        prefetchPoster(
                            applicationContext,
                            posterUrl,
                            mediaId,
                            metaUrl,
                            languageCode,
                            metaData
                        )
                    }
                    try {
                        // When the reported byte count reaches the limit, the download is
                        // cancelled; that cancellation, like a network error, arrives as an
                        // exception that is logged, not rethrown.
                        downloadHelper.download { _, bytesDownloaded, _ ->
                            if (bytesDownloaded >= maxCacheSizeBytes) {
                                downloadHelper.cancel()
                            }
                        }
                    } catch (e: Exception) {
                        // Errors are logged and swallowed, so the cancellation caused by the size
                        // limit never reaches doWork.
                        Log.e(tag, Log.getStackTraceString(e))
                    }
                }else {
                    val downloadHelper =
                        HlsDownloader(
                            subtitleMediaItem,
                            mCacheDataSource
                        )
                    if (!posterUrl.isNullOrEmpty()) {
                        prefetchPoster(
                            applicationContext,
                            posterUrl,
                            mediaId,
                            metaUrl,
                            languageCode,
                            metaData
                        )
                    }
                    try {
                        // Same size cap as the DASH branch: once the reported byte count reaches
                        // maxCacheSizeBytes the download is cancelled.
                        downloadHelper.download { _, bytesDownloaded, _ ->
                            if (bytesDownloaded >= maxCacheSizeBytes) {
                                downloadHelper.cancel()
                            }
                        }
                    } catch (e: Exception) {
                        Log.e(tag, Log.getStackTraceString(e))
                    }
                }
                }
        } catch (e: Exception) {
            // Only errors raised while parsing the URI or launching the coroutine are caught here;
            // anything thrown later inside the coroutine is handled by the coroutine itself.
            Log.d(tag, e.toString())
        }
    }

    private fun prefetchPoster(
        context: Context,
        posterUrl: String,
        mediaId: String,
        metaUrl: String,
        languageCode: String?,
        metaData: String
    ) {
        GlobalScope.launch {
            // Switches to the application context so the database adapter and download directory
            // are not tied to a shorter-lived context.
            val context = context.applicationContext
            val dbAdapter = DbAdapter.getInstance(context)
            val path = downloadPoster(context, posterUrl, mediaId)
            if (path != null) {
                // With 11 or more entries, removeOldestPreCache is called once before inserting;
                // for example, a count of 11 leads to one removal and then one insert.
                if (dbAdapter.preCacheCount > 10) {
                    dbAdapter.removeOldestPreCache(context)
                }
                // Records the poster's local path together with the metadata under the media ID,
                // so the prefetched item can be found later.
                dbAdapter.insertPreCache(
                    mediaId,
                    posterUrl,
                    path,
                    metaUrl,
                    languageCode,
                    metaData
                )
            }
        }
    }

    override fun doWork(): ListenableWorker.Result {
        try {
            val manifestUriString: String? = inputData.getString("manifest_uri")
            val captionUrls: Array<String>? = inputData.getStringArray("caption_urls")
            val captionLabels: Array<String>? = inputData.getStringArray("caption_labels")
            val captionLangs: Array<String>? = inputData.getStringArray("caption_langs")
            val posterUrl: String? = inputData.getString("poster_url")
            val metaData: String? = inputData.getString("meta_data")
            val metaUrl: String? = inputData.getString("meta_url")
            val mediaId: String? = inputData.getString("media_id")
            val languageCode: String? = inputData.getString("language_code")
            val audioOnly:Boolean = inputData.getBoolean("audio_only", false)
            // Without a manifest URI there is nothing to preload, so the work fails at once.
            if (manifestUriString == null) {
                return ListenableWorker.Result.failure()
            }
            val mimeType: String = getMimeType(manifestUriString)
            val maxCacheSize: Long = config.maxCacheSizeMb
            // The !! checks throw a NullPointerException if the media ID, metadata or metadata URL
            // is missing; the catch below turns that into a failure result.
            startPreload(maxCacheSize,mediaId!!,
                            metaData!!, metaUrl!!,
                    languageCode,posterUrl,manifestUriString,captionUrls,captionLabels,captionLangs,audioOnly,mimeType)
            return ListenableWorker.Result.success()
        } catch (e: Exception) {
            // Any exception thrown synchronously while reading the input or starting the preload
            // ends up as a failure result.
            return ListenableWorker.Result.failure()
        }//end of catch
    }
}
