/*
 * Groups stateless helpers for a video player: time, size and track-label formatting, setting-name
 * lookups, decoder and device capability checks, and a round trip that stores playback init
 * parameters in a media item's extras as Base64 text. Feedback follows one path:
 * showFeedbackDialog collects a resolution and text, buildReportPayload combines them with the OTP
 * and playback info, postReport hands the result to a fresh background thread, and sendReport
 * posts it and logs the body read by readResponse. Toolkit detection reads static version fields
 * by reflection. The object holds only constants, while each function returned by throttle keeps
 * its own job and latest value.
 */
package vdo.player.util

import android.app.ActivityManager
import android.app.AlertDialog
import android.app.Dialog
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Handler
import android.os.HandlerThread
import android.os.Parcel
import android.util.Base64
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.NumberPicker
import androidx.appcompat.widget.AppCompatTextView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.common.GoogleApiAvailability
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import player.ui.ResolutionSet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.model.Chapter
import app.model.MediaTrack2 as MediaTrack
import org.json.JSONObject
import app.playback.VdoInitParams as PlaybackInitParams
import report.AppInfo
import report.DeviceInfo
import report.ReportPayload
import dash.Logger
import app.crash.DrawableIds
import app.crash.LayoutIds
import app.crash.StringIds
import app.crash.StyleIds
import app.crash.ViewIds
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.HttpURLConnection
import java.net.URL
import java.text.DecimalFormat

object PlayerUtils {

    /* returns a function that passes only the latest value on to destinationFunction, at most once per delay */
    fun throttle(
        delay: Long,
        coroutineScope: CoroutineScope,
        destinationFunction: (Any?) -> Unit
    ): (Any?) -> Unit {
        // Both variables are captured by the returned lambda, so each throttle call creates an
        // independent throttle with its own pending job and last value.
        var job: Job? = null
        var latest: Any? = null
        return { param: Any? ->
            latest = param
            // A new timer starts only when none is running. With a 300 ms delay and calls at 0,
            // 100 and 200 ms, one job starts at 0 and calls destinationFunction at about 300 ms
            // with the value from the 200 ms call.
            if (job == null || job!!.isCompleted) {
                job = coroutineScope.launch {
                    delay(delay)
                    destinationFunction(latest)
                }
            }
        }
    }

    /* returns the index of the element of refArray nearest to delta */
    @JvmStatic
    fun nearestIndex(refArray: FloatArray, delta: Float): Int {
        var index = 0
        // An empty array throws here, so callers must pass at least one element.
        var minDiff = Math.abs(refArray[0] - delta)
        for (i in 1..<refArray.size) {
            val diff = Math.abs(refArray[i] - delta)
            // The strict comparison keeps the lower index on ties. For [0.5, 1.0, 1.5] and delta
            // 1.2, the differences are 0.7, 0.2 and 0.3, so the result is 1.
            if (diff < minDiff) {
                index = i
                minDiff = diff
            }
        }
        return index
    }

    /**
     * Compares the default display's current pixel size, which follows the present orientation,
     * against the given minimum width and height.
     */
    private fun isScreenSizeAtLeast(context: Context, minWidth: Int, minHeight: Int): Boolean {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val screenWidth = displayMetrics.widthPixels
        val screenHeight = displayMetrics.heightPixels

        return screenWidth >= minWidth && screenHeight >= minHeight
    }

    private fun isNotTv(context: Context): Boolean {
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        return uiModeManager.currentModeType != Configuration.UI_MODE_TYPE_TELEVISION
    }

    @JvmStatic
    fun getLanguageCode(context: Context): String {
        // Takes the first locale in the configuration's list, which is the highest-priority one.
        val currentLocale = context.resources.configuration.locales[0]!!
        return currentLocale.language
    }

    @JvmStatic
    fun encodeInitParams(vdoInitParams: PlaybackInitParams) : String {
        // encodeInitParams and decodeInitParams must stay symmetric, because extractInitParams
        // relies on them: writeParcelable is paired with readParcelable, and the marshalled bytes
        // become Base64 text.
        val parcel: Parcel = Parcel.obtain()
        parcel.writeParcelable(vdoInitParams, 0)
        // The bytes are taken before recycle, which returns the parcel to the pool.
        val bytes: ByteArray = parcel.marshall()
        parcel.recycle()
        return Base64.encodeToString(bytes, Base64.DEFAULT)
    }

    @JvmStatic
    fun decodeInitParams(vdoInitParamsBase64: String) : PlaybackInitParams? {
        val bytes: ByteArray = Base64.decode(vdoInitParamsBase64, Base64.DEFAULT)
        val parcel: Parcel = Parcel.obtain()
        // unmarshall leaves the read position at the end of the data, so the position must be
        // reset to 0 before reading, or readParcelable finds nothing.
        parcel.unmarshall(bytes, 0, bytes.size)
        parcel.setDataPosition(0)
        val creator = PlaybackInitParams::class.java
        // The init params class's own class loader is used so the parcelable's creator can be
        // resolved.
        val initParams: PlaybackInitParams? = parcel.readParcelable(creator.classLoader)
        parcel.recycle()
        return initParams
    }

    @JvmStatic
    fun extractInitParams(mediaItem: MediaItem): PlaybackInitParams? {
        val extras = mediaItem.mediaMetadata.extras
        // Returns null when the media item has no extras or no "vdoInitParams" entry, and
        // otherwise decodes the string written earlier with encodeInitParams.
        val encodedInitParams = extras?.getString("vdoInitParams") ?: return null
        return decodeInitParams(encodedInitParams)
    }

    private const val LOG_TAG = "Utils"

    @JvmStatic
    fun deleteFile(fileName: String?) {

        if (fileName == null) {
            return
        }

        val file = File(fileName)
        val exists = file.exists()
        // delete is only tried when the file exists, so the log says which case failed. A null
        // name is a silent no-op.
        if (!exists || !file.delete()) {
            Log.e(LOG_TAG, (if (exists) "Failed to delete file: " else "File does not exist: ") + fileName)
        }
    }

    /**
     * Hours appear only when nonzero. For example, 3,725,000 ms gives 3725 s, so 1 h, 2 min and 5
     * s becomes "01:02:05", while 65,000 ms becomes "01:05".
     */
    fun formatPlaybackTime(ms: Int): String {
        var time = ""
        val timeSec = ms / 1000
        val hrs = timeSec / (60 * 60)
        val mins = timeSec % (60 * 60) / 60
        val secs = timeSec % (60 * 60) % 60
        if (hrs > 0) {
            time = if (hrs < 10) "0" else ""
            time += "$hrs:"
        }
        val minsStr = if (mins > 0) {
            val minStr = if (mins < 10) "0" else ""
            "$minStr$mins:"
        } else {
            "00:"
        }
        time += minsStr
        time += if (secs < 10) "0" + secs else secs
        return time
    }

    fun estimateDataSize(bitrate: Int, duration: Long): String {
        // Treats bitrate as bits per second and duration as milliseconds truncated to whole
        // seconds, then divides by 8 to get bytes. For example, 2,000,000 bps over 600,000 ms
        // gives 150,000,000 bytes.
        val dataSize = (bitrate.toLong() * (duration / 1000)) / 8
        if (dataSize == 0L) {
            return "-"
        }
        val dataSizeMBytes = dataSize.toFloat() / (1024 * 1024)
        // 150,000,000 bytes is about 143.05 MiB, so it prints "143 MB". Any size under 1 MiB
        // prints "1 MB", and sizes of 1000 MiB or more switch to GB with one decimal, formatted in
        // the default locale.
        return if (dataSizeMBytes < 1.0f) {
            String.format("%1\$d MB", 1)
        } else if (dataSizeMBytes < 1000.0f) {
            String.format("%1\$.0f MB", dataSizeMBytes)
        } else {
            val decimalFormat = DecimalFormat("#.#")
            decimalFormat.roundingMode = RoundingMode.CEILING
            String.format("%1\$.1f GB", (dataSizeMBytes / 1024).toDouble())
        }
    }

    @JvmStatic
    fun formatTrackLabel(videoFormat: MediaTrack, audioBitrate: Int, duration: Long): String {
        // The audio bitrate is added, so the label and size estimate cover the combined stream.
        // For example, 1,500,000 + 128,000 = 1,628,000, and dividing by 1024 gives "1589kbps".
        val videoBitrate = videoFormat.bitrate + audioBitrate
        val bitrate = "${videoBitrate/ 1024}kbps"
        // A non-empty track label always wins. Otherwise a zero duration leaves out the size
        // estimate.
        return if (videoFormat.label.isNullOrEmpty()) {
            if (duration == 0L) {
                String.format("%s", bitrate)
            } else {
                String.format("%s  •  %s", bitrate, estimateDataSize(videoBitrate, duration))
            }
        } else {
            videoFormat.label!!
        }
    }

    fun roundToTwoDecimals(value: Double): Double {
        // The BigDecimal is built from the double's exact binary value and rounded half-up to two
        // places, so 3.14159 becomes 3.14.
        val bigDecimal = BigDecimal(value)
        return bigDecimal.setScale(2, RoundingMode.HALF_UP).toDouble()
    }

    fun getSettingTitle(context: Context, settingName: String): String {
        val msgKey: String
        val msgFallbackResId: Int
        // Matches when settingName is a substring of the key, not the reverse, and the first
        // branch in this order wins. So "qual" selects the quality title, and "caption" selects
        // captions because that branch comes before captionSearch.
        if ("captions".contains(settingName)) {
            msgKey = "CAPTIONS"
            msgFallbackResId = StringIds.captions
        } else if ("aboutPlayer".contains(settingName)) {
            msgKey = "ABOUT_PLAYER"
            msgFallbackResId = StringIds.aboutPlayer
        } else if ("speed".contains(settingName)) {
            msgKey = "SPEED"
            msgFallbackResId = StringIds.speed
        } else if ("quality".contains(settingName)) {
            msgKey = "VIDEO_QUALITY"
            msgFallbackResId = StringIds.videoQuality
        } else if ("chapters".contains(settingName)) {
            msgKey = "CHAPTERS"
            msgFallbackResId = StringIds.chapters
        } else if ("clearOfflineVideos".contains(settingName)) {
            msgKey = "CLEAR_OFFLINE_VIDEOS"
            msgFallbackResId = StringIds.clearOfflineVideos
        } else if ("feedback".contains(settingName)) {
            msgKey = "FEEDBACK"
            msgFallbackResId = StringIds.feedback
        } else if ("captionSearch".contains(settingName)) {
            msgKey = "CAPTION_SEARCH"
            msgFallbackResId = StringIds.captionSearch
        } else if ("saveOffline".contains(settingName)) {
            msgKey = "SAVE_OFFLINE"
            msgFallbackResId = StringIds.saveOffline
        } else {
            msgKey = "NOTHING"
            msgFallbackResId = StringIds.nothing
        }

        // The key is looked up in the message catalog, and the resource string is used as the
        // fallback.
        return getLocalizedString(context, msgKey, msgFallbackResId)
    }

    /**
     * Uses the same substring matching and branch order as getSettingTitle, and returns 0 when
     * nothing matches.
     */
    fun settingToId(settingName: String): Int {
        var settingId: Int = 0
        if ("captions".contains(settingName)) {
            settingId = DrawableIds.icCaptions
        } else if ("aboutPlayer".contains(settingName)) {
            settingId = DrawableIds.icAboutPlayer
        } else if ("speed".contains(settingName)) {
            settingId = DrawableIds.icSpeed
        } else if ("quality".contains(settingName)) {
            settingId = DrawableIds.icQuality
        } else if ("chapters".contains(settingName)) {
            settingId = DrawableIds.icChapters
        } else if ("clearOfflineVideos".contains(settingName)) {
            settingId = DrawableIds.icClearOfflineVideos
        } else if ("feedback".contains(settingName)) {
            settingId = DrawableIds.icFeedback
        } else if ("captionSearch".contains(settingName)) {
            settingId = DrawableIds.icCaptionSearch
        } else if ("saveOffline".contains(settingName)) {
            settingId = DrawableIds.icSaveOffline
        }
        return settingId
    }

    fun formatSecondsAsClock(player_current_secs: String?): String {
        return try {
            // A null input (through !!) or a non-numeric string throws and is caught, giving
            // "00:00".
            val time = player_current_secs!!.toInt()
            // Minutes are taken modulo 60, so hours are dropped. For example, 3725 seconds prints
            // "02:05".
            String.format("%02d:%02d", time / 60 % 60, time % 60)
        } catch (e: Exception) {
            "00:00"
        }
    }

    private const val REPORT_API_ENDPOINT = "https://reports.example/api/playback/report"

    fun showFeedbackDialog(context: Context, mOtp: String, mPlaybackInfo: String) : Dialog {

        // Captured by the value-change listener and read by the submit button. It starts at 0 to
        // match minValue, so submitting without scrolling selects the first resolution.
        var pos: Int = 0

        val ll = LinearLayout(context)
        ll.orientation = LinearLayout.VERTICAL

        // -1 and -2 are the platform's MATCH_PARENT and WRAP_CONTENT values: full width with
        // content height for the input, and a fixed 400 px height for the picker.
        val param: LinearLayout.LayoutParams = LinearLayout.LayoutParams(-1,-2)
        param.setMargins(50,0,50,0)
        val param2: LinearLayout.LayoutParams = LinearLayout.LayoutParams(-1,400)
        param2.setMargins(50,0,50,0)

        val np = NumberPicker(context)
        np.layoutParams = param2

        // maxValue is size - 1, so picker values are indexes into ResolutionSet.values and line up
        // with the labels built next.
        np.maxValue = ResolutionSet.values.size - 1
        np.minValue = 0
        val resolutionArray = ResolutionSet.values.map { context.getString(it) }.toTypedArray()
        np.displayedValues = resolutionArray
        np.wrapSelectorWheel = true
        np.setOnValueChangedListener { _, _, newVal ->  pos = newVal}

        val et = EditText(context)
        et.layoutParams = param
        et.setBackgroundResource(DrawableIds.feedbackInputBackground)
        et.textSize = 16.0f
        et.hint = getLocalizedString(context, "ENTER_YOUR_FEEDBACK", StringIds.enterYourFeedback)
        et.maxLines = 2

        ll.addView(np)
        ll.addView(et)

        val builder = AlertDialog.Builder(context)
        val alertDialog = builder
                .setPositiveButton(PlayerUtils.getLocalizedString(context, "SUBMIT", StringIds.submit)) { dialog, _ ->
                    val selectedResolution = context.getString(ResolutionSet.values[pos])
                    val feedback = et.text.toString()
                    // Sending runs on a separate thread through postReport, so the dialog closes
                    // without waiting for the network.
                    postReport(buildReportPayload(selectedResolution, feedback, mOtp, mPlaybackInfo))
                    dialog.dismiss()
                }
                .setNegativeButton(PlayerUtils.getLocalizedString(context, "DISCARD", StringIds.discard)) { dialog, _ ->
                    dialog.dismiss()
                }
                .setView(ll)
                .setTitle(PlayerUtils.getLocalizedString(context, "FEEDBACK_ABOUT_PLAYER", StringIds.feedbackAboutPlayer))
                .setIcon(DrawableIds.feedbackDialogIcon)
                .show()

            return alertDialog
    }

    fun showAboutDialog(context: Context): Dialog {
        /* about dialog */
        val sheet = BottomSheetDialog(context, StyleIds.bottomSheetDialogTheme)
        // The content view must be set before the findViewById calls below, or they return null.
        // The safe calls then skip any view the layout lacks.
        sheet.setContentView(LayoutIds.aboutPlayerSheet)

        val ivClose = sheet.findViewById<ImageView>(ViewIds.closeButton)
        val tvCalvaRixVersion = sheet.findViewById<AppCompatTextView>(ViewIds.playerVersionText)
        val tvSecureVideoStreaming = sheet.findViewById<AppCompatTextView>(ViewIds.secureStreamingText)

        tvSecureVideoStreaming?.text = PlayerUtils.getLocalizedString(context, "SECURE_VIDEO_STREAMING", StringIds.secureVideoStreaming)

        ivClose?.setOnClickListener { sheet.dismiss() }

        tvCalvaRixVersion?.text = "1.28.6"

        // Runs once the sheet is shown, so the sheet container is looked up after the dialog is
        // displayed, and the sheet opens fully instead of peeking.
        sheet.setOnShowListener {
            val bottomSheet = sheet.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)
            val behavior = BottomSheetBehavior.from(bottomSheet!!)
            // 3: expanded state
            behavior.state = 3
        }

        sheet.show()
        return sheet
    }

    /**
     * The try body cannot throw, so this returns true on every call.
     */
    fun safeTrue(): Boolean? = try {
        true
    } catch (e: Exception) {
        false
    }

    /**
     * Tries React Native first and Flutter second. Any failure, such as a missing class, missing
     * field or wrong field type, moves to the next option, and the result is null when neither is
     * found.
     */
    private fun detectToolkit(): ToolkitInfo? = try {
        readToolkitInfo(ToolkitInfo.Toolkit.REACT_NATIVE)
    } catch (e: Exception) {
        try { readToolkitInfo(ToolkitInfo.Toolkit.FLUTTER) } catch (e: Exception) { null }
    }

    @Throws(org.json.JSONException::class)
    fun buildToolkitJson(): JSONObject? {
        // Returns null when no toolkit is detected. Otherwise the JSON holds the keys "name",
        // "version" and "versionCode".
        val info = detectToolkit() ?: return null
        return JSONObject()
            .put("name", info.toolkit.displayName)
            .put("version", info.versionName)
            .put("versionCode", info.versionCode)
    }

    private fun readToolkitInfo(toolkit: ToolkitInfo.Toolkit): ToolkitInfo {
        // Loads the build config class named by the enum entry and reads two static fields, which
        // is why get receives null. A missing class or field, or a value of the wrong type, throws
        // to detectToolkit.
        val cls = Class.forName(toolkit.buildConfigClassName)
        val versionNameField = cls.getField("VDO_VERSION_NAME")
        val versionCodeField = cls.getField("VDO_VERSION_CODE")
        return ToolkitInfo(
            toolkit = toolkit,
            versionName = versionNameField.get(null) as String,
            versionCode = versionCodeField.get(null) as Int
        )
    }

    /**
     * Holds the toolkit that was found together with the version values read from its build config
     * class.
     */
    private class ToolkitInfo(val toolkit: Toolkit, val versionName: String, val versionCode: Int) {
        enum class Toolkit(val displayName: String, val buildConfigClassName: String) {
            REACT_NATIVE("react-native", "com.ralronia.rnbridge.BuildConfig"),
            FLUTTER("flutter", "com.ralronia.flutter.calvarix.BuildConfig"),
        }
    }


    private fun postReport(reportPayload: String) {
        // Each report gets its own thread, so several submissions do not share a looper.
        val thread = HandlerThread("DefaultRH:NetworkThread")
        thread.start()

        // The empty message runs the callback on the new thread's looper, which sends the report
        // and then quits the thread with quitSafely so it ends after this single job.
        Handler(thread.looper, Handler.Callback {
            val res = sendReport(reportPayload)
            thread.quitSafely()
            return@Callback res
        }).sendEmptyMessage(0)
    }

    private fun sendReport(reportPayload: String): Boolean {
        // The endpoint is passed through Logger.toServerUrl before the URL is built.
        val url = URL(Logger.toServerUrl(REPORT_API_ENDPOINT))
        val conn = url.openConnection() as HttpURLConnection
        conn.doOutput = true
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "application/json")
        // The JSON-typed body must be written before the response is read. Reading responseCode is
        // what makes the request complete.
        val os = OutputStreamWriter(conn.outputStream)
        os.write(reportPayload)
        os.flush()
        os.close()
        conn.connect()
        conn.responseCode
        conn.responseMessage
        try {
            Log.e(LOG_TAG, "Response ${readResponse(conn)}")
        } catch (e: IOException) {
            Log.e(LOG_TAG, "Response $e")
        }
        // Returns true whenever no exception is thrown, whatever the status code, so the Handler
        // callback reports the message as handled.
        return true
    }

    private fun buildReportPayload(playerRes: String, feedback: String, mOtp: String, mPlaybackInfo: String): String {
        // The playback info goes into both the device info and the top-level payload. The
        // payload's toString result is sent as the request body.
        val deviceInfo = DeviceInfo(mOtp, mPlaybackInfo)
        val appInfo = AppInfo(playerRes, feedback)
        return ReportPayload(mPlaybackInfo, deviceInfo, appInfo).toString()
    }

    private fun readResponse(conn: HttpURLConnection): String {
        val response = StringBuilder()
        // Chooses the stream by the first digit of the status: 204 reads the normal input stream,
        // and 404 reads the error stream.
        val responseStream: InputStream = if (conn.responseCode.toString().startsWith("2")) {
            /* Request success */
            BufferedInputStream(conn.inputStream)
        } else {
            /* Error from server */
            BufferedInputStream(conn.errorStream)
        }
        val responseStreamReader = BufferedReader(InputStreamReader(responseStream))
        var line: String?
        while (responseStreamReader.readLine().also { line = it } != null) {
            response.append(line)
        }
        responseStream.close()
        return response.toString()
    }

    /* checks whether the current stack trace contains the given method name within the first 15 stack frames */
    fun isCalledFrom(methodName: String): Boolean {
        val currentThread = Thread.currentThread()
        val stackTraceElements = currentThread.stackTrace
        // Starts at index 1 and stops before the smaller of the stack size and 15. Index 0 is the
        // getStackTrace frame itself.
        for (i in 1..< stackTraceElements.size.coerceAtMost(15)) {
            val prevElement = stackTraceElements[i].methodName
            // Uses a substring match, so "play" also matches a frame named "playVideo".
            if (prevElement.contains(methodName)) {
                return true
            }
        }
        return false
    }

    @JvmStatic
    internal fun filterTimedItems(startTime: Long, endTime: Long, timedItems: ArrayList<Chapter>?): ArrayList<Chapter> {
        val filteredTimedItems: ArrayList<Chapter> = ArrayList()
        var matchFound = false

        // Null or empty input gives an empty list.
        if (timedItems.isNullOrEmpty()) {return filteredTimedItems}

        for (i in timedItems.indices) {
            // Chapter start times are in seconds and are converted to milliseconds to compare with
            // the inclusive startTime..endTime window, which is in milliseconds.
            val timedItemStart = timedItems[i].startTime.toLong() * 1000

            if (timedItemStart in startTime..endTime) {
                // Adds the chapter that was already running at the window start, with start "0".
                // For chapters at 0, 60 and 120 s and a window of 90,000..200,000 ms, index 2
                // matches, so chapter 1 is added as "0" and chapter 2 as "30".
                if (!matchFound && i > 0 && startTime > 0) {
                    // If this is the first matching item, add the previous item if it exists
                    val prevItem = timedItems[i - 1]
                    matchFound = true
                    filteredTimedItems.add(Chapter(prevItem.title, "0"))
                }

                // Adjust the start time of the current item and add it to the filtered list
                val timeDiff = (timedItemStart - startTime).toInt()
                val item = Chapter(timedItems[i].title, (timeDiff / 1000).toString())
                filteredTimedItems.add(item)
            }
        }

        return filteredTimedItems
    }

    fun canDecodeFormat(context: Context, format: Format): Boolean {
        return try {
            // A missing MIME type throws at !! and falls into the catch, which returns true.
            val mimeType = format.sampleMimeType!!
            // Lists only decoders that meet the secure requirement (second argument true) and that
            // don't require tunneling. If no such decoder exists, the format is treated as
            // playable.
            val decoderList = MediaCodecSelector.DEFAULT.getDecoderInfos(mimeType, true, false)

            if (decoderList.isEmpty()) {
                return true
            }

            for (decoderInfo in decoderList) {
                if (decoderInfo.isFormatSupported(format)) {
                    val width = format.width
                    val height = format.height
                    val frameRate = format.frameRate.toDouble()

                    // Landscape and square formats must pass the decoder's own size and frame-rate
                    // check. Portrait formats pass only when the screen is at least as large in
                    // both dimensions, without that decoder check.
                    if (width >= height) {
                        if (decoderInfo.isVideoSizeAndRateSupportedV21(width, height, frameRate)) {
                            return true
                        }
                    } else if (height > width && isScreenSizeAtLeast(context, width, height)) {
                        // Handle vertical videos for larger screens
                        return true
                    }
                }
            }
            false
        } catch (e: Exception) {
            // Any failure during the query counts as decodable, so errors never hide a track.
            true
        }
    }

    fun getLocalizedString(context: Context, key: String, fallbackResId: Int): String {
        // The resource fallback is resolved first, so an invalid resource id throws even if the
        // catalog has the key.
        val fallback = context.getString(fallbackResId)
        return ErrorMessageCatalog.getInstance(context).getString(key, fallback)
    }

    fun isAppInForeground(): Boolean {
        val appProcessInfo = ActivityManager.RunningAppProcessInfo()
        // getMyMemoryState fills the passed object with this process's state, and the importance
        // it reports decides the result.
        ActivityManager.getMyMemoryState(appProcessInfo)
        return appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }

    fun isPlaybackSupported(context: Context): Boolean {
        // The device counts as compatible only when it is not in TV UI mode and the Play services
        // availability check returns 0.
        val isCompatibleDevice = PlayerUtils.isNotTv(context)
                && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == 0
        return try {
            // Getting the shared cast context throws when it can't be created, and that failure
            // makes playback unsupported regardless of the device checks.
            CastContext.getSharedInstance(context)
            isCompatibleDevice
        } catch (e: Exception) {
            false
        }
    }
    enum class WidevineLevel {
        L1, L3, NOT_SET
    }

}
