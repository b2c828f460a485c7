/*
 * Keeps an in-memory map of Media3 downloads keyed by request URI. The map is filled from the
 * download index at construction, kept current by a DownloadManager listener, and its changes go
 * out to registered DownloadTrackerListeners, with a one-second main-thread poll while any
 * listener is registered. A download starts in startDownload, which creates a DownloadSession. The
 * session checks the foreground-service permission, prepares a DownloadHelper, fetches an offline
 * DRM licence through DrmLicenseTask when needed, selects tracks, packs metadata JSON into the
 * request data and sends it to the download service, then fetches poster and caption files
 * separately. Removal reads that metadata back from the request to delete the side files before
 * removing the download itself. Pause and resume send stop reasons to the service, choosing
 * foreground mode from the running state of the service and the app.
 */
package download

import android.Manifest
import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Pair
import app.crash.StringIds
import app.download.DownloadOptions
import app.download.DownloadStatus
import app.model.Caption
import app.model.MediaTrack2
import app.offline.db.DbAdapter
import app.offline.db.DlServiceSpec
import app.offline.db.DlSpecReader
import app.offline.db.DownloadException
import app.offline.db.DownloadSpec
import app.offline.db.DrmLicense
import app.offline.db.DrmPlaybackInfo
import app.playback.session.DownloadSessionManager
import vdo.player.util.ErrorMessageCatalog
import vdo.player.util.PlayerUtils
import com.ralronia.aegis.offline.exoplayer.VdoDownloadService
import dash.Logger
import fetch.ErrorDetail
import androidx.media3.common.DrmInitData
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.util.Assertions
import androidx.media3.common.util.Util
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.RenderersFactory
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadHelper
import androidx.media3.exoplayer.offline.DownloadIndex
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadRequest
import androidx.media3.exoplayer.offline.DownloadService
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Tracks media being downloaded.
 */
@SuppressLint("DefaultLocale")
@Suppress("ktlint:standard:property-naming")
class DownloadTracker protected constructor(
    context: Context,
    private val dataSourceFactory: DataSource.Factory,
    manager: DownloadManager,
) {
    /**
     * Listens for changes in the tracked downloads.
     */
    interface DownloadTrackerListener {
        /**
         * Receives the playback id and a failed status built by the session's reportError, which
         * is used for permission, prepare, spec and licence failures.
         */
        fun onDownloadError(id: String, di: DownloadStatus)

        /**
         * Called for every manager change, for every current download on each progress tick with a
         * null error, and when a poster or caption file finishes.
         */
        fun onDownloadChanged(
            di: DownloadStatus,
            error: java.lang.Exception?,
        )

        fun onDownloadRemoved(di: DownloadStatus)

        /**
         * Receives the descriptor ids matched by each getDownloadInfos or getDownloadInfosByPaused
         * call, including the internal call made by isDownloading.
         */
        fun onDownloadsQueried(ids: Set<String>?)
    }

    private val appContext = context.applicationContext
    /**
     * Copy-on-write, so listeners can be added or removed while a progress tick or a manager
     * callback is iterating the set.
     */
    private val listeners = CopyOnWriteArraySet<DownloadTrackerListener>()

    /**
     * Keyed by request URI; startDownload looks entries up by the media item's localConfiguration
     * uri, so the two must be equal for an existing entry to be found. Concurrent because
     * refreshDownloads writes it from a background thread while manager callbacks also write it.
     */
    private val downloads: ConcurrentHashMap<Any, Download> = ConcurrentHashMap()

    private val downloadIndex: DownloadIndex = manager.downloadIndex
    /**
     * Base track selector parameters; selectTracks starts every selection from these and adds
     * explicit overrides.
     */
    private val trackParameters = DownloadHelper.getDefaultTrackSelectorParameters(context)
    /**
     * Drives the progress loop; stopProgressUpdates clears every callback and message queued on
     * this handler.
     */
    private val mainHandler: Handler = Handler(Looper.getMainLooper())
    private val eventReporter: DownloadSessionManager = DownloadSessionManager.getInstance()

    /**
     * Attached to the constructor's manager and to each manager made in removeDownloadOnManager,
     * so removals on either keep the map and the listeners in step.
     */
    private val managerListener = object : DownloadManager.Listener {
        override fun onDownloadRemoved(
            downloadManager: DownloadManager,
            download: Download,
        ) {
            downloads.remove(download.request.uri)
            listeners.forEach { it.onDownloadRemoved(DownloadStatus.fromDownloadInfo(download)) }
            eventReporter.onDownloadUpdated(appContext, download, "downloadRemoved", null)
        }

        override fun onDownloadChanged(
            downloadManager: DownloadManager,
            download: Download,
            finalException: java.lang.Exception?,
        ) {
            // Inserts or replaces, so the map holds the latest Download snapshot reported for that
            // URI.
            downloads[download.request.uri] = download
            val downloadInfo = DownloadStatus.fromDownloadInfo(download)
            listeners.forEach { it.onDownloadChanged(downloadInfo, finalException) }
            // Passes the options of the session most recently started, or null when no session has
            // been started yet.
            eventReporter.onDownloadUpdated(appContext, download, "downloadChanged", session?.download)
        }
    }

    /**
     * True while the progress loop runs; startProgressUpdates sets it and stopProgressUpdates
     * clears it.
     */
    private var active = false
    /**
     * Only the latest session is held; startDownload replaces it, and an earlier session continues
     * only through its own helper and task callbacks.
     */
    private var session: DownloadSession? = null
    /**
     * Shared by the tracker rather than stored per session: startDownload overwrites it, and the
     * session reads the current value when choosing a licence fetch, attaching the keySetId and
     * filling the metadata.
     */
    private var offlineMode = true

    /**
     * Returns the service class used for downloads.
     *
     * @return The service class.
     */
    var serviceClass: Class<*>? = null
        private set

    init {
        // Registers the listener first; the index is then read on an AsyncTask executor thread
        // because DownloadIndex reads from its database.
        manager.addListener(managerListener)
        AsyncTask.execute { refreshDownloads() }
    }

    /**
     * Updates the current progress of downloads.
     */
    private fun updateProgress() {
        // Reads currentDownloads from the shared manager rather than the local map; in Media3 that
        // list holds only downloads not yet in a terminal state, so completed and failed ones are
        // not re-reported each tick.
        val manager = DownloadUtil.getDownloadManager(appContext)
        val allDownloads: List<Download> = Assertions.checkNotNull(manager).currentDownloads
        for (ds in allDownloads) {
            listeners.forEach { it.onDownloadChanged(DownloadStatus.fromDownloadInfo(ds), null) }
        }
        // Reschedules itself every 1000 ms while active. Clearing pending posts first keeps a
        // single loop alive even if startProgressUpdates runs again while a tick is queued.
        if (active) {
            mainHandler.removeCallbacksAndMessages(null)
            mainHandler.postDelayed({ this.updateProgress() }, 1000)
        }
    }

    /**
     * @param states Filter by download state. Null or empty returns all tracked downloads.
     * @return tracked downloads in the given states.
     */
    private fun getDownloadsByState(states: IntArray?): ConcurrentHashMap<Any, Download> {
        // With null or empty states the live map itself is returned, not a filtered copy.
        // Otherwise the map is scanned once per requested state; for states [A, B] an entry is
        // kept when its status state equals A or B, and a repeated state just rewrites the same
        // key.
        val downloadSet: ConcurrentHashMap<Any, Download>
        if (states == null || states.isEmpty()) {
            downloadSet = downloads
        } else {
            downloadSet = ConcurrentHashMap()
            for (state in states) {
                for ((key, value) in downloads) {
                    val downloadInfo = DownloadStatus.fromDownloadInfo(value)
                    if (downloadInfo.state == state) {
                        downloadSet[value.request.uri] = value
                    }
                }
            }
        }
        return downloadSet
    }

    private fun refreshDownloads() {
        try {
            // use closes the cursor even when reading throws; an IOException ends the load and
            // keeps whatever entries were read before it.
            downloadIndex.getDownloads().use { loadedDownloads ->
                while (loadedDownloads.moveToNext()) {
                    val download = loadedDownloads.download
                    downloads[download.request.uri] = download
                }
            }
        } catch (e: IOException) {
            Log.w("DownloadTracker", "Failed to refresh downloads", e)
        }
    }

    /**
     * Removes the download through a download manager created for its request.
     */
    private fun removeDownloadOnManager(
        download: Download,
        mediaId: String,
    ) {
        // A separate manager is created for this request, so managerListener is attached to it to
        // update the map and listeners when its removal completes.
        val downloadManager = DownloadUtil.createDownloadManager(appContext, download.request)
        downloadManager.addListener(managerListener)
        downloadManager.removeDownload(mediaId)
    }

    /**
     * Deletes poster and caption files.
     */
    private fun deleteDownloadFiles(id: String) {
        // Handles only the first entry whose media id matches, then stops; with no match nothing
        // is deleted. The poster path is read back from the metadata JSON that
        // createDownloadRequest stored as the request data.
        for ((_, download) in downloads) {
            val request = download.request
            if (request.toMediaItem().mediaId != id) {
                continue
            }
            // delete poster path
            try {
                // When no poster path was stored, buildMetadataJson's put with null left the key
                // absent, so getString throws; that is logged and skips only the poster, and the
                // captions are still deleted.
                val meta = JSONObject(String(request.data, StandardCharsets.UTF_8))
                val posterPath = meta.getString(KEY_LOCAL_POSTER_PATH)
                val deleted = File(posterPath).delete()
                if (deleted) {
                    Logger.log("DownloadTracker", String.format("Poster for mediaId %s is deleted", id))
                }
            } catch (e: JSONException) {
                Logger.error("DownloadTracker", Log.getStackTraceString(e))
            }
            // delete captions
            for (captionPath in DownloadUtil.parseCaptionPaths(request)) {
                val deleted = File(captionPath).delete()
                if (deleted) {
                    Logger.log("DownloadTracker", String.format("Caption %s for mediaId %s is deleted", Uri.parse(captionPath).lastPathSegment, id))
                }
            }
            break
        }
    }

    /**
     * Represents the download session associated with a particular playback info.
     */
    private inner class DownloadSession(
        private val downloadHelper: DownloadHelper,
        val download: DownloadOptions,
    ) : DownloadHelper.Callback, FileDownloadHelper.DownloadListener {
        /**
         * Set only on the DRM path in onPrepared; it stays null for clear content, and
         * buildMetadataJson then builds a spec itself.
         */
        private var drmSpec: DlServiceSpec? = null
        /**
         * Set by onLicenseReady before startDownloadTask runs, so buildMetadataJson and
         * createDownloadRequest both see the licence.
         */
        var drmLicense: DrmLicense? = null
        /**
         * Created only for DRM content in offline mode, and it keeps a reference to this session
         * until its result is delivered.
         */
        private var prepareTask: DrmLicenseTask? = null
        /**
         * Fetches poster and caption files; this session is its listener and receives
         * onFileDownloaded.
         */
        private val notifier: FileDownloadHelper

        init {
            // Must be created before setUp, because setUp registers this session as its listener.
            notifier = FileDownloadHelper()
            setUp()
        }

        private fun setUp() {
            val pm = appContext.packageManager
            // The check applies only when the app targets API 34 or higher. On a device running 34
            // or later the permission must be granted. On an older device, or once it is granted,
            // the manifest must at least declare it. A NameNotFoundException is only logged, and
            // preparation goes ahead.
            if (appContext.applicationInfo.targetSdkVersion >= 34) {
                if (Build.VERSION.SDK_INT >= 34 &&
                    pm.checkPermission(
                        Manifest.permission.FOREGROUND_SERVICE_DATA_SYNC,
                        appContext.packageName,
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    // Returning before downloadHelper.prepare(this) means no prepare callback is
                    // registered, so this session never starts a download.
                    reportPermissionError(
                        1007,
                        appContext,
                        "VDO_DOWNLOAD_PERMISSION_REQUIRED",
                        StringIds.vdo_download_permission_required,
                    )
                    return
                } else {
                    try {
                        val pi = pm.getPackageInfo(appContext.packageName, PackageManager.GET_PERMISSIONS)
                        // requestedPermissions is null when the manifest requests none; orEmpty
                        // turns that into an empty list, so the missing declaration is reported.
                        val permissions = listOf(*pi.requestedPermissions.orEmpty())
                        if (!permissions.contains(Manifest.permission.FOREGROUND_SERVICE_DATA_SYNC)) {
                            reportPermissionError(
                                1007,
                                appContext,
                                "VDO_DOWNLOAD_PERMISSION_REQUIRED",
                                StringIds.vdo_download_permission_required,
                            )
                            return
                        }
                    } catch (e: PackageManager.NameNotFoundException) {
                        Logger.error("DownloadTracker", e.message)
                    }
                }
            }
            // Starts loading the media asynchronously; the helper later calls onPrepared or
            // onPrepareError on this session.
            downloadHelper.prepare(this)
            // Runs only on the path that reached prepare, so a session stopped by the permission
            // check never gets file callbacks.
            notifier.setListener(this)
        }

        @Throws(JSONException::class)
        private fun buildDrmSpec(download: DownloadOptions): DlServiceSpec {
            // The cast requires a DrmPlaybackInfo and throws ClassCastException for any other
            // type; this runs for clear content too, through buildMetadataJson.
            val playbackInfo = download.selection.playbackInfo as DrmPlaybackInfo

            val body = JSONObject()
            val mpdOnly = JSONArray()
            // Example: for selected indices [0, 2] where track 0 is video and track 2 is a
            // subtitle, tids becomes just the id of track 0.
            for (index in download.selection.trackIndices) {
                val track = playbackInfo.tracks[index]
                // Only audio and video tracks go into the "tids" list of the spec body;
                // selectTracks also accepts subtitles.
                if (track.type == MediaTrack2.TRACK_TYPE_AUDIO || track.type == MediaTrack2.TRACK_TYPE_VIDEO) {
                    mpdOnly.put(track.id)
                }
            }
            // The body is serialised to a string and becomes the last argument of the spec
            // builder.
            body.put("tids", mpdOnly)

            // create offline path
            val assetPrefix = download.title + File.separator + playbackInfo.id

            // create drm spec
            val specBuilder =
                DlServiceSpec.Builder(
                    playbackInfo.id,
                    assetPrefix,
                    "dash",
                    playbackInfo.licenseUrl,
                    playbackInfo.manifestUrl,
                    playbackInfo.authToken,
                    playbackInfo.deviceToken,
                    playbackInfo.playbackInfo,
                    body.toString(),
                )
            // cdnHost goes in at position 0; the built spec is what toJson later embeds under
            // dlspec in the metadata.
            specBuilder.addPosition(0, playbackInfo.cdnHost)
            return specBuilder.build()
        }

        private fun createDownloadRequest(
            downloadHelper: DownloadHelper,
            id: String,
            data: JSONObject,
        ): DownloadRequest {
            // The metadata JSON travels inside the request as UTF-8 bytes, which is where
            // deleteDownloadFiles reads the poster path back from.
            val dr = downloadHelper.getDownloadRequest(id, data.toString().toByteArray(StandardCharsets.UTF_8))
            // In offline mode the request carries the licence's keySetId; clear content has none.
            return if (offlineMode && drmLicense != null) dr.copyWithKeySetId(drmLicense!!.keySetId) else dr
        }

        /**
         * Every session uses the same folder, an exoplayer folder inside DownloadUtil's download
         * directory; it is stored as localStorageFolder and also passed to the event reporter on
         * errors.
         */
        private fun getDownloadDirectory(): String =
            DownloadUtil.getDownloadDirectory(appContext).toString() +
                File.separator + "exoplayer"

        /**
         * Example: a caption URL whose last path segment is en.vtt maps to the download directory
         * plus captions/en.vtt, so two captions with the same file name share one local path.
         */
        private fun getCaptionPath(caption: Caption): String {
            val captionFilepath =
                (
                    DownloadUtil.getDownloadDirectory(appContext).toString() +
                        File.separator + "captions" +
                        File.separator +
                        Uri.parse(caption.url).lastPathSegment
                )
            return captionFilepath
        }

        /**
         * Walks every period, renderer, group and format, and returns the first format whose
         * drmInitData is non-null. Null means no format carries it, and the caller takes the non-DRM path.
         */
        private fun findDrmFormat(downloadHelper: DownloadHelper): Format? {
            // With zero periods every loop is skipped and null is returned, which sends onPrepared
            // down the clear-content path.
            for (i in 0 until downloadHelper.periodCount) {
                val tia = downloadHelper.getMappedTrackInfo(i)
                for (j in 0 until tia.rendererCount) {
                    val tra = tia.getTrackGroups(j)
                    for (k in 0 until tra.length) {
                        val tf = tra.get(k)
                        for (l in 0 until tf.length) {
                            val format = tf.getFormat(l)
                            if (format.drmInitData != null) {
                                return format
                            }
                        }
                    }
                }
            }
            return null
        }

        private fun buildMetadataJson(
            download: DownloadOptions,
            posterPath: String?,
            storageFolder: String?,
            captionOffline: List<Pair<String, Caption>>,
            online: Boolean,
            scrubPath: String?,
        ): JSONObject {
            // buildDrmSpec runs outside the try below, so its JSONException escapes to
            // startDownloadTask's caller, while failures in the puts are only logged and leave a
            // partly filled object.
            val result = JSONObject()
            // DRM content built its spec when prepared; clear content builds it here.
            val spec = (drmSpec ?: buildDrmSpec(download)).toJson()
            // captions list
            val captions = JSONArray()
            // Each caption entry pairs its local file path with the caption's own JSON form.
            for (c in captionOffline) {
                val json = JSONObject()
                json.put(KEY_CAPTION_PATH, c.first)
                json.put(KEY_CAPTION_INFO, Caption.toJson(c.second))
                captions.put(json)
            }
            try {
                result.put(KEY_TITLE, download.selection.playbackInfo.descriptor.title)
                result.put(KEY_DISPLAY_TITLE, download.licenseUrl)
                result.put(KEY_DESCRIPTION, download.selection.playbackInfo.descriptor.description)
                result.put(KEY_DISPLAY_DESCRIPTION, download.certificateUrl)
                // A null posterPath or scrubPath removes the key rather than storing a null, since
                // put with a null value removes the mapping in org.json.
                result.put(KEY_LOCAL_POSTER_PATH, posterPath)
                result.put(KEY_DL_SPEC, spec)
                result.put(KEY_LOCAL_STORAGE_FOLDER, storageFolder)
                result.put(KEY_SAVED_OFFLINE, !online)
                result.put(KEY_SCRUB_PATH, scrubPath)
                result.put(KEY_CAPTIONS, captions)
                // Security level and annotation code come only from a fetched licence, so
                // downloads made without one omit both keys.
                if (drmLicense != null) {
                    if (drmLicense!!.securityLevel != null) {
                        result.put(KEY_SECURITY_LEVEL, drmLicense!!.securityLevel)
                    }
                    if (drmLicense!!.annotationCode != null) {
                        result.put(KEY_ANNOTATION_CODE, drmLicense!!.annotationCode)
                    }
                }
            } catch (e: JSONException) {
                Logger.error("DownloadTracker", Log.getStackTraceString(e))
            }
            return result
        }

        private fun reportPermissionError(
            error: Int,
            context: Context,
            errorKey: String,
            messageResourceId: Int,
        ) {
            // The log line uses the localised string from PlayerUtils, while the reported message
            // uses the plain resource string; an httpStatus of -1 keeps the status out of the
            // error JSON.
            Logger.error("VdoDownloadManager", "Error : $error, " + PlayerUtils.getLocalizedString(context, errorKey, messageResourceId))
            reportError(error, -1, context.resources.getString(messageResourceId))
        }

        private fun reportError(
            error: Int,
            httpStatus: Int,
            message: String?,
        ) {
            // Wraps the message and a positive httpStatus into JSON; with neither of them
            // errorMessage stays null, and a catalog entry for the code replaces whatever was
            // built. Example: code 1001, status -1 and message Failed to start download give
            // {"message":"Failed to start download"} unless the catalog has an entry for 1001.
            var errorMessage: String? = null
            try {
                val json = JSONObject()
                if (!Logger.isNullOrEmpty(message)) {
                    json.put("message", message)
                }
                if (httpStatus > 0) {
                    json.put("httpStatus", httpStatus)
                }
                if (json.length() > 0) {
                    errorMessage = json.toString()
                }
            } catch (jsonException: JSONException) {
                Logger.error("DownloadTracker", Log.getStackTraceString(jsonException))
            }
            val errorCatalog = ErrorMessageCatalog.getInstance(appContext)
            val errorDetails: Map<Int, ErrorDetail> = errorCatalog.getMessages()
            errorMessage = if (errorDetails.containsKey(error)) errorDetails[error]!!.message else errorMessage
            // The failed status is built from this session's playback info; computing
            // isDownloading also fires onDownloadsQueried to every listener before onDownloadError
            // reaches them.
            val playbackInfo = download.selection.playbackInfo
            val downloadStatus =
                DownloadStatus.forFailed(
                    playbackInfo.descriptor,
                    null,
                    error,
                    errorMessage,
                    0L,
                    System.currentTimeMillis(),
                    -1L,
                    0L,
                    0,
                    null,
                    isDownloading(playbackInfo.id),
                )
            listeners.forEach { it.onDownloadError(playbackInfo.id, downloadStatus) }
            // The event reporter gets drmSpec, which is null for clear content or when the spec
            // failed to build.
            eventReporter.onDownloadStateChanged(
                appContext,
                downloadStatus,
                "downloadError",
                drmSpec,
                download,
                getDownloadDirectory(),
            )
        }

        /**
         * Called on the main thread from DrmLicenseTask; the exception's subCode is passed as the
         * httpStatus, so it shows in the message only when it is positive.
         */
        fun reportLicenseError(e: DownloadException) {
            Logger.error("DownloadTracker", "Failed to fetch offline DRM license")
            reportError(e.code, e.subCode, e.message)
        }

        /**
         * Called only after a licence with a non-null keySetId has arrived; storing it before
         * starting lets the metadata and the request carry its values.
         */
        fun onLicenseReady(
            downloadHelper: DownloadHelper,
            license: DrmLicense,
        ) {
            drmLicense = license
            try {
                // A JSONException while building the metadata is only logged, and listeners
                // receive no error for it.
                startDownloadTask(downloadHelper)
            } catch (e: JSONException) {
                Logger.error("DownloadTracker", Log.getStackTraceString(e))
            }
        }

        private fun hasDrmData(drmInitData: DrmInitData?): Boolean {
            if (drmInitData == null) {
                return false
            }
            // Returns true as soon as any scheme data has data; zero entries gives false.
            for (i in 0 until drmInitData.schemeDataCount) {
                if (drmInitData.get(i).hasData()) {
                    return true
                }
            }
            return false
        }

        private fun getScrubPath(scrubUrl: String): String {
            val scrubpath =
                (
                    DownloadUtil.getDownloadDirectory(appContext).toString() +
                        File.separator + "scrubs" +
                        File.separator + Uri.parse(scrubUrl).lastPathSegment
                )
            return scrubpath
        }

        /**
         * Returns null when cdnHost is null; then no poster file is fetched and the posterPath key
         * is left out of the metadata.
         */
        private fun getPosterPath(download: DownloadOptions): String? {
            val playbackInfo = download.selection.playbackInfo as DrmPlaybackInfo
            val poster = playbackInfo.cdnHost ?: return null
            val posterPath =
                (
                    DownloadUtil.getDownloadDirectory(appContext).toString() +
                        File.separator + "posters" +
                        File.separator +
                        Uri.parse(poster).lastPathSegment
                )
            return posterPath
        }

        @Throws(JSONException::class)
        private fun startDownloadTask(downloadHelper: DownloadHelper) {
            // The metadata is built before the branch on periods, so both paths send the same
            // request data.
            val playbackInfo = download.selection.playbackInfo
            val drmPlaybackInfo = playbackInfo as DrmPlaybackInfo
            // poster path
            val posterPath = getPosterPath(download)
            val storageFolder = getDownloadDirectory()
            // check scrub url
            val scrubPath = drmPlaybackInfo.emptyPlaceholder?.takeIf { it.isNotEmpty() }?.let { getScrubPath(it) }

            // captions list
            val captions = ArrayList<Pair<String, Caption>>()
            // Each Caption in audioList gets a local path under captions; the same pairs go into
            // the metadata and are later fetched by the notifier.
            for (c in drmPlaybackInfo.audioList) {
                val path = getCaptionPath(c)
                captions.add(Pair(path, c))
            }

            // get metadata json
            val meta = buildMetadataJson(download, posterPath, storageFolder, captions, offlineMode, scrubPath)

            // check if there is no period
            if (downloadHelper.periodCount == 0) {
                // With no periods there is nothing to select, so the request is sent without track
                // selections and no poster or caption files are fetched.
                Logger.log("DownloadTracker", "No periods found. Downloading entire stream.")
                startDownloadService(downloadHelper, playbackInfo.id, meta)
                return
            } else {
                // select tracks
                selectTracks(downloadHelper)
                // create download request and start download service
                startDownloadService(downloadHelper, playbackInfo.id, meta)
                // download poster and captions
                val posterUrl = drmPlaybackInfo.cdnHost
                // Side files are fetched only after the request has been handed to the service,
                // and the poster needs both a URL and a non-empty target path.
                if (posterUrl != null && posterPath != null && posterPath.isNotEmpty()) {
                    notifier.startDownload(posterUrl, posterPath, playbackInfo.id)
                }
                for (entry in captions) {
                    notifier.startDownload(entry.second.url, entry.first, playbackInfo.id)
                }
            }
        }

        private fun startDownloadService(
            downloadHelper: DownloadHelper,
            id: String,
            meta: JSONObject,
        ) {
            // The helper is released only after the request has gone to the service; if sending
            // throws, the crash is logged and the helper is left unreleased.
            val dr = createDownloadRequest(downloadHelper, id, meta)
            try {
                val bringForeground: Boolean = shouldUseForeground()
                DownloadService.sendAddDownload(appContext, VdoDownloadService::class.java, dr, bringForeground)
                downloadHelper.release()
            } catch (e: Exception) {
                DbAdapter.getInstance(appContext).logCrashAsync(e, null, true)
            }
        }

        // selects tracks to download after download helper is prepared
        private fun selectTracks(downloadHelper: DownloadHelper) {
            // Only period 0 is used, and clearing it first drops whatever selection the helper
            // made by default.
            val periodIdx = 0
            downloadHelper.clearTrackSelections(periodIdx)
            val builder = trackParameters.buildUpon()

            val disabledArray = downloadHelper.getTracks(0)
            val disTsi = disabledArray.groups
            for (i in download.selection.trackIndices) {
                val track = download.selection.playbackInfo.tracks[i]
                val rIdx = Logger.extractHighByte(track.id)
                val gIdx = Logger.getLowestFiveBits(track.id)
                // A negative index ends the method before addTrackSelection, leaving period 0 with
                // its selections cleared, and startDownloadTask still sends the request
                // afterwards.
                if (rIdx < 0 || gIdx < 0) {
                    Logger.error("DownloadTracker", String.format(Locale.US, "bad index + [%d, %d]", rIdx, gIdx))
                    return
                }
                // rIdx indexes the track groups of period 0 and gIdx a track inside that group; an
                // index past the end throws.
                val tsi = disTsi[rIdx]
                // Track types other than video, audio and subtitle are skipped without an
                // override.
                if (track.type == MediaTrack2.TRACK_TYPE_VIDEO || track.type == MediaTrack2.TRACK_TYPE_AUDIO || track.type == MediaTrack2.TRACK_TYPE_SUBTITLE) {
                    builder.addOverride(TrackSelectionOverride(tsi.mediaTrackGroup, gIdx))
                }
            }
            downloadHelper.addTrackSelection(0, builder.build())
        }

        private fun isDownloading(id: String): Boolean {
            // Counts any saved-offline tracked entry whose descriptor equals id, in any state.
            val infos = getDownloadInfosByPaused(arrayOf(id), null, true)
            return infos.isNotEmpty()
        }

        // Called by the file downloader with the media id of the finished file
        override fun onFileDownloaded(id: String) {
            // if there is no entry in downloads for this id, return immediately
            val maybeEntry = downloads.values.find({ it.request.toMediaItem().mediaId == id })
            if (maybeEntry == null) {
                return
            }
            // else notify download listeners
            val doneEntry = maybeEntry
            listeners.forEach {
                it.onDownloadChanged(DownloadStatus.fromDownloadInfo(doneEntry), null)
            }
            // Reports the stored Download snapshot, so its progress fields are those of the last
            // manager update, not of the side file.
            eventReporter.onDownloadUpdated(appContext, doneEntry, "downloadChanged", null)
        }

        override fun onPrepared(helper: DownloadHelper) {
            // Three outcomes: with no DRM format a clear download starts at once; with DRM scheme
            // data a spec is built, then either a licence is fetched or the download starts;
            // otherwise the method logs and returns without telling listeners.
            val format = findDrmFormat(helper)
            if (format == null) {
                try {
                    startDownloadTask(helper)
                } catch (e: JSONException) {
                    Logger.error("DownloadTracker", Log.getStackTraceString(e))
                }
                return
            }
            if (Util.SDK_INT < 18) {
                Log.e("DownloadTracker", "Downloading DRM protected content is not supported on API versions below 18")
                return
            }

            if (!hasDrmData(format.drmInitData)) {
                Log.e("DownloadTracker", "Downloading content where DRM scheme data is not located in the manifest is not supported")
                return
            }

            // build DL spec
            try {
                // If this throws, drmSpec stays null and the !! below raises the
                // NullPointerException that is caught and reported as an invalid spec.
                drmSpec = buildDrmSpec(download)
            } catch (e: JSONException) {
                Logger.error("DownloadTracker", Log.getStackTraceString(e))
            }

            val spec: DownloadSpec
            try {
                // Both catch branches report code 1005 with the exception's class name, then
                // return without starting anything.
                spec = DlSpecReader(drmSpec!!, download.selection.playbackInfo.id).toDownloadSpec()
            } catch (e: JSONException) {
                Logger.error("DownloadTracker", Log.getStackTraceString(e))
                reportError(1005, -1, "Invalid spec: " + e.javaClass.simpleName)
                return
            } catch (e: NullPointerException) {
                Logger.error("DownloadTracker", Log.getStackTraceString(e))
                reportError(1005, -1, "Invalid spec: " + e.javaClass.simpleName)
                return
            }

            // request offline license
            if (offlineMode) {
                // The task holds this session and the helper, and its result arrives on the main
                // thread in onPostExecute.
                prepareTask = DrmLicenseTask(appContext, spec, this, helper)
                prepareTask!!.execute()
            } else {
                try {
                    startDownloadTask(helper)
                } catch (e: JSONException) {
                    Logger.error("DownloadTracker", Log.getStackTraceString(e))
                }
            }
        }

        override fun onPrepareError(
            helper: DownloadHelper,
            e: IOException,
        ) {
            // LiveContentUnsupportedException gets its own message, but every prepare failure is
            // reported with code 1001.
            val error =
                if (e is DownloadHelper.LiveContentUnsupportedException) {
                    "Downloading live content unsupported"
                } else {
                    "Failed to start download"
                }
            Logger.error("DownloadTracker", error)
            reportError(1001, -1, error)
        }
    }

    /**
     * Returns the information about the content that is being downloaded by a particular media id.
     *
     * @param mediaId Unique identifier of the content.
     * @return DownloadInfo object corresponding to the mediaId
     */
    @Throws(IOException::class)
    fun getDownload(mediaId: String): Download? = downloadIndex.getDownload(mediaId)

    /**
     * Returns all DownloadStatus given ids and filtered by the selectedStates.
     *
     * @return list of DownloadStatus objects
     */
    fun getDownloadInfos(
        ids: Array<String>?,
        states: IntArray?,
    ): List<DownloadStatus> {
        // ids filter on descriptor.descriptor and null ids keep everything. Example: ids [a] with
        // null states returns every tracked download whose descriptor is a, and listeners receive
        // {a}, or an empty set when none match.
        val downloads = getDownloadsByState(states)
        val dis: MutableList<DownloadStatus> = ArrayList()
        val ready = HashSet<String>()
        for ((key, value) in downloads) {
            val downloadInfo = DownloadStatus.fromDownloadInfo(value)
            if (ids != null && !ids.asList().contains(downloadInfo.descriptor.descriptor)) {
                continue
            }
            dis.add(downloadInfo)
            ready.add(downloadInfo.descriptor.descriptor)
        }
        // Every query notifies all listeners, even when nothing matched.
        listeners.forEach { it.onDownloadsQueried(ready) }
        return dis
    }

    /**
     * Returns all DownloadStatus given ids, filtered by the selectedStates and saved offline flag.
     *
     * @return list of DownloadStatus objects
     */
    fun getDownloadInfosByPaused(
        ids: Array<String>?,
        states: IntArray?,
        savedOffline: Boolean,
    ): List<DownloadStatus> {
        val downloads = getDownloadsByState(states)
        val dis: MutableList<DownloadStatus> = ArrayList()
        val ready = HashSet<String>()
        for ((key, value) in downloads) {
            val downloadInfo = DownloadStatus.fromDownloadInfo(value)
            // savedOffline must match exactly, so passing true returns only downloads saved
            // offline.
            if (downloadInfo.savedOffline != savedOffline) {
                continue
            } else if (ids != null &&
                !ids.asList().contains(downloadInfo.descriptor.descriptor)
            ) {
                continue
            }
            dis.add(downloadInfo)
            ready.add(downloadInfo.descriptor.descriptor)
        }
        listeners.forEach { it.onDownloadsQueried(ready) }
        return dis
    }

    /**
     * Adds a listener for download changes.
     */
    fun addListener(l: DownloadTrackerListener) {
        // The first listener starts the one-second loop, and later listeners join the loop already
        // running.
        listeners.add(l)
        if (!active) {
            startProgressUpdates()
        }
    }

    /**
     * Starts download request
     */
    fun startDownload(
        mi: MediaItem,
        downloadHelperParams: RenderersFactory,
        downloadParams: DownloadOptions,
        saveOfflineFlag: Boolean,
    ) {
        // Set before the session is created, because the session reads it while preparing and
        // while building the request.
        offlineMode = saveOfflineFlag
        // check if entry exists for this id
        val existingEntry: Download? = downloads[mi.localConfiguration!!.uri]
        if (existingEntry != null) {
            // A completed entry is kept. Any other state is removed, together with its poster and
            // caption files, before starting again.
            if (existingEntry.state != Download.STATE_COMPLETED) {
                try {
                    // Called with the request id; deleteDownloadFiles inside removeDownload
                    // matches that against each request's media item mediaId.
                    removeDownload(existingEntry.request.id)
                } catch (e: IOException) {
                    Logger.error("DownloadTracker", Log.getStackTraceString(e))
                }
            }
        }
        // The session's init runs setUp immediately, which starts preparation when the permission
        // check passes.
        val helper = DownloadHelper.forMediaItem(appContext, mi, downloadHelperParams, dataSourceFactory)
        session = DownloadSession(helper, downloadParams)
    }

    /**
     * Removes a listener for download changes.
     */
    fun removeListener(l: DownloadTrackerListener?) {
        if (l != null) {
            listeners.remove(l)
        }
        // Stops the loop once no listener remains, including when l is null.
        if (active && listeners.isEmpty()) {
            stopProgressUpdates()
        }
    }

    /**
     * Removes the given content, if it exists.
     *
     * @param mediaId Unique identifier for the content, if present it will be removed.
     */
    @Throws(IOException::class)
    fun removeDownload(mediaId: String) {
        // all related files, like poster and caption, should be removed first.
        deleteDownloadFiles(mediaId)
        // remove download entry
        val download = getDownload(mediaId) ?: return
        val di = DownloadStatus.fromDownloadInfo(download)
        val di_folder_path = di.storageFolder
        val default_media_path = DownloadUtil.getDownloadDirectory(appContext).absolutePath
        // A folder that contains the download directory's path is removed through the shared
        // manager. Any other folder, including a null one, is removed on the main thread through a
        // manager built for that request.
        if (di_folder_path != null && di_folder_path.contains(default_media_path)) {
            val downloadManager = DownloadUtil.getDownloadManager(appContext)
            downloadManager.removeDownload(mediaId)
        } else {
            val uiThread = Handler(Looper.getMainLooper())
            uiThread.post { removeDownloadOnManager(download, mediaId) }
        }
    }

    /**
     * Pauses the download for the given id.
     *
     * @param id Unique identifier of the content whose download to be paused.
     */
    fun pauseDownload(id: String) {
        try {
            val bringForeground: Boolean = shouldUseForeground()
            // Pause and resume differ only in the stop reason: any non-zero reason stops the
            // download, and 0 (none) lets it run.
            DownloadService.sendSetStopReason(appContext, VdoDownloadService::class.java, id, 1, bringForeground)
        } catch (e: Exception) {
            DbAdapter.getInstance(appContext).logCrashAsync(e, null, true)
        }
    }

    /**
     * Resumes the download for the given id.
     *
     * @param id Unique identifier of the content whose download to be resumed.
     */
    fun resumeDownload(id: String) {
        try {
            val bringForeground: Boolean = shouldUseForeground()
            // Download.STOP_REASON_NONE is 0, so the service may run the download again.
            DownloadService.sendSetStopReason(appContext, VdoDownloadService::class.java, id, Download.STOP_REASON_NONE, bringForeground)
        } catch (e: Exception) {
            DbAdapter.getInstance(appContext).logCrashAsync(e, null, true)
        }
    }

    /**
     * Determines whether the background task should run in the foreground
     * depending on the state of application.
     */
    private fun shouldUseForeground(): Boolean {
        // If the service is not running, the choice follows the app's foreground state; if it is
        // running, it keeps its current mode. Example: service off and app visible gives true;
        // service running but not in the foreground gives false, even with the app visible.
        val serviceState = getServiceState(appContext)
        val isServiceOn = serviceState.first
        val isServiceRunningInFg = serviceState.second
        val isAppInForeground = PlayerUtils.isAppInForeground()

        if (!isServiceOn) {
            return isAppInForeground
        }
        return isServiceRunningInFg
    }

    private fun startProgressUpdates() {
        // active is set before the first tick, so updateProgress schedules the next one.
        active = true
        updateProgress()
    }

    private fun stopProgressUpdates() {
        active = false
        mainHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Manages drm license retrieval task.
     */
    private class DrmLicenseTask(
        context: Context,
        spec: DownloadSpec,
        session: DownloadSession,
        helper: DownloadHelper,
    ) : AsyncTask<Void?, Void?, Void?>() {
        /**
         * Written by the licence callbacks during doInBackground and read on the main thread in
         * onPostExecute.
         */
        private var license: DrmLicense? = null
        private var licenseError: DownloadException? = null
        private val session: DownloadSession
        private val spec: DownloadSpec?
        private val helper: DownloadHelper?
        private var contextRef: WeakReference<Context?>?

        init {
            contextRef = WeakReference<Context?>(context)
            this.spec = spec
            this.session = session
            this.helper = helper
        }

        /**
         * Sends a status update of the license fetching process to the session.
         */
        private fun notifyResult() {
            // An error takes precedence over a licence. With neither, or with a licence lacking a
            // keySetId, nothing is reported and the session does not go on.
            if (licenseError != null) {
                session.reportLicenseError(licenseError!!)
                return
            }
            if (license != null && license!!.keySetId != null) {
                session.onLicenseReady(helper!!, license!!)
            }
            contextRef = null
        }

        override fun doInBackground(vararg args: Void?): Void? {
            // Needs the context to still be reachable; if it has been collected, the !! throws
            // here on the background thread.
            val helper =
                OfflineLicenseHelper(contextRef!!.get()!!, spec!!, object : OfflineLicenseHelper.LicenseCallback {
                    override fun onLicenseAcquired(drmLicense: DrmLicense) {
                        license = drmLicense
                    }

                    override fun onLicenseError(e: DownloadException) {
                        licenseError = e
                    }
                })
            // notifyResult sees only what the callbacks had stored by the time doInBackground
            // returns.
            helper.requestLicense()
            return null
        }

        override fun onPostExecute(result: Void?) {
            notifyResult()
        }
    }

    companion object {
        /**
         * Keys of the metadata JSON stored as download request data; deleteDownloadFiles reads the
         * poster path back through KEY_LOCAL_POSTER_PATH.
         */
        private const val KEY_TITLE = "title"
        private const val KEY_DISPLAY_TITLE = "displayTitle"
        private const val KEY_DESCRIPTION = "description"
        private const val KEY_DISPLAY_DESCRIPTION = "displayDescription"
        private const val KEY_LOCAL_POSTER_PATH = "posterPath"
        private const val KEY_DL_SPEC = "dlspec"
        private const val KEY_LOCAL_STORAGE_FOLDER = "localStorageFolder"
        private const val KEY_SAVED_OFFLINE = "saved_offline"
        private const val KEY_SCRUB_PATH = "scrub_path"
        private const val KEY_CAPTIONS = "captions"
        private const val KEY_SECURITY_LEVEL = "securityLevel"
        private const val KEY_ANNOTATION_CODE = "annotationCode"
        private const val KEY_CAPTION_PATH = "caption_path"
        private const val KEY_CAPTION_INFO = "caption_info"

        /**
         * Returns the state of the background task.
         *
         * @param context The current app context
         * @return A pair of booleans, where,
         * First boolean denotes if the service is running at all
         * Second boolean denotes if the service is running in the foreground
         */
        private fun getServiceState(context: Context): Pair<Boolean, Boolean> {
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // Int.MAX_VALUE asks for every running service; on Android 8.0 and later
            // getRunningServices returns only the caller's own services, which is enough to find
            // this app's download service.
            for (serviceClass in manager.getRunningServices(Int.MAX_VALUE)) {
                // Once the service is found, return its state.
                if (VdoDownloadService::class.java.name == serviceClass.service.className) {
                    return if (serviceClass.foreground) {
                        Pair(true, true)
                    } else {
                        Pair(true, false)
                    }
                }
            }
            // Neither running nor in the foreground when the download service is not in the list.
            return Pair(false, false)
        }
    }
}
