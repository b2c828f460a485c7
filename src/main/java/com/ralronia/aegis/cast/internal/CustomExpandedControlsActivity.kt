/*
 * Shows a full-screen Cast controller that drives playback on the remote receiver through the
 * inherited uiMediaController. In onCreate, the JSON "meta" string from the current item's
 * customData is parsed by MetaParser into a PlayerOption config and a caption list. Each option
 * flag then either hides a control or binds it to the remote media client. Chapter and speed
 * choices go through PlayerOptionsSheet back into one shared ProgressListener, which seeks or
 * changes the rate, while caption search runs CaptionSearch on the first track and seeks to a
 * tapped cue. onResume stores the session manager that the seek dialog needs, so the seek button
 * relies on that step having finished first.
 */
package com.ralronia.aegis.cast.internal

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Insets
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowManager
import android.view.WindowMetrics
import android.widget.SeekBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SearchView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.model.Caption
import app.model.Chapter
import app.model.PlayerOption
import app.calvarix.ui.CalvaRixUIFragment
import captions.CaptionListener
import captions.Cue
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaSeekOptions
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.cast.framework.media.ImageHints
import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity
import com.google.android.gms.tasks.Task
import com.ralronia.aegis.ui.view.internal.PlayerOptionsSheet
import com.ralronia.aegis.ui.view.internal.TimestampAdapter
import databinding.ExpandedControlsBinding
import fetch.MetaParser
import java.util.concurrent.Executor
import org.json.JSONObject
import player.ui.ProgressListener
import app.crash.DrawableIds
import app.crash.LayoutIds
import app.crash.StringIds
import app.crash.ViewIds
import seek.SeekDialogObserver
import subtitle.CaptionSearch
import vdo.player.util.PlayerUtils

class CustomExpandedControlsActivity : ExpandedControllerActivity() {
    /**
     * Set only in the CastContext success listener in onResume; showSeekDialog reads it, so
     * opening the seek dialog before that listener runs throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var castSessionManager: SessionManager

    /**
     * Display text for the entry of speedValues at the same index, such as "1.5x" or "2x"; it is
     * filled only by buildSpeedList.
     */
    private var speedLabels: MutableList<String?>? = null

    private var speedValues: MutableList<Float>? = null

    /**
     * Playback options from the parsed metadata. When parsing failed this is null, so each `==
     * false` check below fails and the control stays visible.
     */
    private var controlConfig: PlayerOption? = null

    private var metadataParser: MetaParser? = null

    lateinit var binding: ExpandedControlsBinding

    /**
     * Captions parsed from the metadata. An empty list hides the search and captions buttons, and
     * the first entry is the track that caption search reads.
     */
    internal var trackList: ArrayList<Caption?>? = null
        private set

    /**
     * Position in speedValues treated as the current speed. The default 1 is replaced in onCreate,
     * and the value is null when no speed options exist.
     */
    private var speedIndex: Int? = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // binding
        binding = ExpandedControlsBinding.inflate(layoutInflater)
        val root: ConstraintLayout = binding.getRoot()
        setContentView(root)

        val mediaInfo: MediaInfo? =
            uiMediaController.remoteMediaClient?.mediaInfo
        val customData: JSONObject? = mediaInfo?.customData
        // If reading "meta" or building the parser throws, finish() is requested but onCreate
        // continues with metadataParser null, so controlConfig stays null and trackList stays
        // empty.
        try {
            metadataParser = MetaParser(customData?.getString("meta"))
        } catch (e: Exception) {
            finish()
        }
        controlConfig = metadataParser?.createPlayerConfig(null, null)

        // The list is assigned to trackList before parseCaptions fills it, so both refer to the
        // same list.
        val captionList = ArrayList<Caption?>()
        trackList = captionList
        metadataParser?.parseCaptions(captionList)

        uiMediaController.
            bindTextViewToMetadataOfCurrentItem(binding.titleText, MediaMetadata.KEY_TITLE)
        uiMediaController.
            bindTextViewToMetadataOfCurrentItem(binding.subtitleText, MediaMetadata.KEY_SUBTITLE)
        val windowManager = getSystemService<WindowManager?>(
            WindowManager::class.java
        )
        // The screen size in pixels is used as the requested size of the background poster image.
        val screenSize: Point = getScreenSize(windowManager)
        uiMediaController.bindImageViewToImageOfCurrentItem(
            binding.backgroundImage,
            ImageHints(4, screenSize.x, screenSize.y),
            DrawableIds.posterPlaceholder
        )


        // click listeners

        binding.seekButton.setOnClickListener { view: View? -> onSeekClick() }


        // hide seek bar and time texts if not enabled

        if (controlConfig?.playerConfig?.options?.showProgressBar == false) {
            binding.seekBar.setVisibility(View.INVISIBLE)
        } else {
            // Ties the bar to the stream position with a 1000 ms update interval.
            uiMediaController.bindSeekBar(binding.seekBar, 1000)
        }
        if (controlConfig?.playerConfig?.options?.showTimeText == false) {
            binding.durationText.setVisibility(View.INVISIBLE)
            binding.positionText.setVisibility(View.INVISIBLE)
        } else {
            uiMediaController.
                bindTextViewToStreamPosition(binding.positionText, true)
            uiMediaController.
                bindTextViewToStreamDuration(binding.durationText)
        }

        if (controlConfig?.playerConfig?.options?.showForward == false) {
            binding.forwardButton.setVisibility(View.INVISIBLE)
        } else {
            // When skipDuration is null, the button is left visible but is not bound to any
            // action.
            val skip = controlConfig?.playerConfig?.options?.
            skipDuration?.toInt()
            if (skip != null) {
                uiMediaController.
                    bindViewToForward(binding.forwardButton, skip.toLong())
            }
        }

        if (controlConfig?.playerConfig?.options?.showBackward == false) {
            binding.rewindButton.setVisibility(View.INVISIBLE)
        } else {
            val skip = controlConfig?.playerConfig?.options?.
            skipDuration?.toInt()
            if (skip != null) {
                uiMediaController.
                    bindViewToRewind(binding.rewindButton, skip.toLong())
            }
        }

        if (controlConfig?.playerConfig?.options?.showPlayPauseBtn == false) {
            binding.playPauseButton.setVisibility(View.INVISIBLE)
        } else {
            val playDrawable: Drawable? = ResourcesCompat.getDrawable(
                getResources(),
                DrawableIds.play, null
            )
            val pauseDrawable: Drawable? = ResourcesCompat.getDrawable(
                getResources(),
                DrawableIds.pause, null
            )
            val completedDrawable: Drawable? = ResourcesCompat.getDrawable(
                getResources(),
                DrawableIds.pause, null
            )
            // The three drawables are non-null asserted, so a missing resource throws here.
            uiMediaController.bindImageViewToPlayPauseToggle(
                binding.playPauseButton,
                playDrawable!!,
                pauseDrawable!!,
                completedDrawable!!,
                null,
                false
            )
        }


        // hide chapter button if disabled or the chapter list is empty,
        // otherwise add listener to it

        val chapters = controlConfig?.chapters

        // A null chapter list, as opposed to an empty one, leaves the button enabled; its click
        // opens the chapter sheet through onCaptionsClick.
        if (controlConfig?.playerConfig?.options?.showChapters == false) {
            binding.chaptersButton.setVisibility(View.GONE)
        } else if (chapters != null && chapters.size == 0) {
            binding.chaptersButton.setVisibility(View.GONE)
        } else {
            binding.chaptersButton.setOnClickListener { view: View? -> onCaptionsClick() }
        }

        if (controlConfig?.playerConfig?.options?.enableCaptionSearch == false) {
            binding.searchButton.setVisibility(View.GONE)
        } else if (trackList?.size == 0) {
            binding.searchButton.setVisibility(View.GONE)
        } else {
            binding.searchButton.setOnClickListener { view: View? -> onSearchClick() }
        }

        if (controlConfig?.playerConfig?.options?.enableCaptionSearch == false) {
            binding.captionsButton.setVisibility(View.GONE)
        } else if (trackList?.size == 0) {
            binding.captionsButton.setVisibility(View.GONE)
        } else {
            // The Cast SDK handles track selection for this button.
            uiMediaController.bindViewToClosedCaption(binding.captionsButton)
        }

        if (controlConfig?.playerConfig?.options?.showSpeedControl == false) {
            binding.speedButton.setVisibility(View.GONE)
        } else  {
            binding.speedButton.setOnClickListener { view: View? -> onSpeedClick() }
        }

        // buildSpeedList writes speedValues and speedLabels itself, so this assignment stores the
        // same list again.
        val speedList = buildSpeedList(controlConfig?.playerConfig?.options?.playbackSpeedOptions)
        speedValues = speedList
        // PlayerUtils.nearestIndex is asked for the entry nearest 1f, which lines up with the 1.0
        // rate set on the receiver just below.
        speedIndex = if (speedList != null) {
            PlayerUtils.nearestIndex(
                speedList.toFloatArray(), 1f
            )
        } else {
            null
        }
        // Each time this screen is created, the receiver is reset to normal speed.
        uiMediaController.remoteMediaClient?.setPlaybackRate(1.0)

    }

    /**
     * Returns the window size in pixels; the window manager must be non-null on both paths because
     * it is asserted.
     */
    private fun getScreenSize(wm: WindowManager?): Point {
        // API 30 and later read the bounds of the current window, which include system bars; older
        // versions read the metrics of the default display.
        if (Build.VERSION.SDK_INT >= 30) {
            val windowMetrics: WindowMetrics = wm!!.getCurrentWindowMetrics()
            val insets = windowMetrics.windowInsets
            val compatInsets: WindowInsetsCompat = WindowInsetsCompat.toWindowInsetsCompat(insets, getWindow().getDecorView().getRootView())
            val navigationBarInsets: Insets = insets.getInsets(WindowInsets.Type.navigationBars())
            val cutout = compatInsets.displayCutout
            if (cutout != null) {
                Insets.max(
                    navigationBarInsets,
                    Insets.of(cutout.safeInsetLeft, cutout.safeInsetTop, cutout.safeInsetRight, cutout.safeInsetBottom)
                )
            }
            return Point(wm.currentWindowMetrics.bounds.width(), wm.currentWindowMetrics.bounds.height())
        } else {
            val displayMetrics = DisplayMetrics()
            wm!!.defaultDisplay.getMetrics(displayMetrics)
            val size = Point()
            size.x = displayMetrics.widthPixels
            size.y = displayMetrics.heightPixels
            return size
        }
    }

    override fun onResume() {
        super.onResume()
        // tasks handed to this executor are not run
        val castContext: Task<CastContext> = CastContext.getSharedInstance(
            this,
            Executor { runnable: Runnable? -> }
        )
        // Once the shared context resolves, the session manager is cached and the device label is
        // refreshed from the current session.
        castContext.addOnSuccessListener { context: CastContext ->

                castSessionManager = context.sessionManager
                updateConnectedDevice(context.sessionManager.currentCastSession)
            }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        CastButtonFactory.setUpMediaRouteButton(this, menu, ViewIds.mediaRouteMenuItem)
        // Returning true lets the menu, with its Cast route button, be displayed.
        return true
    }

    /**
     * Builds speedValues and a matching speedLabels list from the configured speeds and returns
     * speedValues. For null or empty input it builds nothing and returns whatever speedValues
     * already holds, which is null on the first call.
     */
    private fun buildSpeedList(speedArray: ArrayList<Double>?): MutableList<Float>? {

        if (speedArray != null && !speedArray.isEmpty()) {
            speedValues = mutableListOf()
            speedLabels = mutableListOf()

            for (s in speedArray) {
                // Tests the first decimal digit. For example, 1.5 gives 15 mod 10 = 5 and is
                // labelled "1.5x", while 2.0 gives 20 mod 10 = 0 and is labelled "2x".
                fun Double.isDecimal(): Boolean = (this * 10).toInt().mod(10) != 0
                speedValues!!.add(s!!.toFloat())
                speedLabels?.add(if (s.isDecimal()) "${s.toFloat()}x" else "${s.toInt()}x")
            }
        }
        return speedValues
    }

    /**
     * Shared callback for both option sheets. The third argument tells them apart: 2 means
     * chapters and 1 means speed, matching the first argument passed to
     * PlayerOptionsSheet.newInstance.
     */
    private val selectionListener: ProgressListener = object : ProgressListener {
        override fun onItemUpdate(newOption: Any?, count: Int, `val`: Int?) {
            if (uiMediaController.remoteMediaClient == null) {
                return
            }
            if (`val` == 2 && newOption is Chapter) {
                try {
                    // A chapter startTime is a string of whole seconds converted to milliseconds,
                    // so "90" seeks to 90000 ms. A non-numeric value throws and the selection is
                    // ignored.
                    val options =
                        MediaSeekOptions.Builder()
                            .setPosition(Integer.parseInt(newOption.startTime) * 1000L)
                            .build()
                    uiMediaController.remoteMediaClient!!.seek(
                        options
                    )
                } catch (e: Exception) {
                }
            }
            if (`val` == 1 && newOption is Float) {
                try {
                    // The label follows the option nearest the chosen value, while the rate sent
                    // to the receiver is taken from speedValues at index count.
                    speedIndex = speedValues?.toFloatArray()
                        ?.let { PlayerUtils.nearestIndex(it, newOption) }
                    binding.speedButton.text =
                        speedLabels?.get(speedIndex!!).toString() + ""

                    speedValues?.let {
                        uiMediaController.remoteMediaClient!!.setPlaybackRate(
                            it[count].toDouble())
                    }
                } catch (e: Exception) {
                }
            }
        }

    }

    private fun onCaptionsClick() {
        // Copies the chapters into a new ArrayList and shows them in a type-2 sheet with an empty
        // selection string; nothing opens when chapters are null.
        controlConfig?.chapters?.let { ArrayList(it) }
            ?.let {
                PlayerOptionsSheet.newInstance(2, "", it)
            }?.apply {
                setCallback(selectionListener)
            }?.show(supportFragmentManager, CalvaRixUIFragment::class.java.getName())
    }

    private fun onSpeedClick() {

        // Opens a type-1 sheet listing speedValues with speedIndex passed as a string; nothing
        // opens when speedValues is null.
        speedValues?.toList()
            ?.let {
                PlayerOptionsSheet.newInstance(
                    1, speedIndex.toString(),
                    ArrayList<Float?>(it)
                )
            }
            ?.apply {
                setCallback(selectionListener)
            }?.show(supportFragmentManager, CalvaRixUIFragment::class.java.getName())
    }

    private fun showSeekDialog() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        val inflater: LayoutInflater = getLayoutInflater()
        val view: View = inflater.inflate(LayoutIds.seekDialog, null)
        val seekBar: SeekBar = view.findViewById(ViewIds.seekDialogBar)
        builder.setView(view)
        // The observer receives the session manager and the dialog's bar and is registered on this
        // activity's lifecycle.
        val seekDialogObserver = SeekDialogObserver(this, castSessionManager, seekBar)
        lifecycle.addObserver(seekDialogObserver)
        builder.create()
        builder.setCancelable(true)
        builder.show()
    }

    private fun onSeekClick() {
        showSeekDialog()
    }

    private fun updateConnectedDevice(currentCastSession: CastSession?) {
        if (currentCastSession != null && currentCastSession.castDevice != null) {
            // The label is the localized connect prefix followed by the device's friendly name.
            // Without a session, a device or a non-empty name, the label is cleared instead.
            if (!TextUtils.isEmpty(currentCastSession.castDevice?.friendlyName)) {
                val text: String =
                    PlayerUtils.getLocalizedString(this, "CONNECT_WITH", StringIds.connectWith) + currentCastSession.castDevice?.friendlyName
                binding.deviceNameText.text = text
                // Bound views are refreshed only when a named device was found.
                uiMediaController.onStatusUpdated()
                return
            }
        }
        binding.deviceNameText.text = ""
    }

    private fun onSearchClick() {
        showSearchDialog()
    }

    /**
     * Builds a dialog with a search field and result list. Typing searches the first caption
     * track, and tapping a result seeks the receiver and closes the dialog.
     */
    private fun showSearchDialog() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        val customView: View = layoutInflater.inflate(LayoutIds.captionSearchDialog, null, false)
        val search: SearchView = customView.findViewById(ViewIds.captionSearchView)
        search.queryHint =
            PlayerUtils.getLocalizedString(this, "TYPE_HERE", StringIds.typeHere)
        val myRecyclerView: RecyclerView = customView.findViewById(ViewIds.captionSearchResults)
        val myNoResults: AppCompatTextView = customView.findViewById(ViewIds.captionSearchEmptyText)
        builder.setView(customView)
        val alertDialog = builder.create()

        val androidWindow: Window? = alertDialog.window
        // Keeps the keyboard shown while the dialog is up, so a query can be typed at once.
        androidWindow?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)

        // A tapped cue goes to onCaptionPicked together with this dialog, so that the dialog can
        // be dismissed after the seek.
        val novaTrackAdapter = TimestampAdapter(this, false, 0, 0) { c: Cue? -> onCaptionPicked(alertDialog, c) }
        myRecyclerView.setAdapter(novaTrackAdapter)
        myRecyclerView.setLayoutManager(LinearLayoutManager(this, 1, false))
        search.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            public override fun onQueryTextChange(newText: String): Boolean {
                // Each change to a non-empty query starts a new search on the first caption track,
                // and its results or errors arrive through CaptionSearchCallback.
                if (newText.isNotEmpty()) {
                    CaptionSearch().search(trackList?.get(0), newText, CaptionSearchCallback(myNoResults, novaTrackAdapter, this@CustomExpandedControlsActivity))
                } else {
                    // Clearing the query empties the results and hides the message.
                    novaTrackAdapter.clear()
                    myNoResults.setVisibility(View.GONE)
                }
                return true
            }

            // Returning false leaves submit handling to SearchView itself.
            public override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }
        })
        alertDialog.setOnShowListener(DialogInterface.OnShowListener { di: DialogInterface? ->

                val window: Window = alertDialog.window!!
                // the dialog follows this screen's direction
                val direction = this@CustomExpandedControlsActivity.window.decorView.layoutDirection
                window.decorView.layoutDirection = direction
                search.layoutDirection = direction
            })
        alertDialog.show()
    }

    /**
     * cue.startTime is passed straight to the seek, so it is taken as milliseconds. A null cue is
     * ignored and leaves the dialog open.
     */
    private fun onCaptionPicked(dialog: AlertDialog, cue: Cue?) {
        if (cue == null) {
            return
        }

        val mediaSeekOptions =
            MediaSeekOptions.Builder().setPosition(cue.startTime).build()
        // The remote client is non-null asserted, so this throws if it is no longer available.
        uiMediaController.remoteMediaClient!!.seek(
            mediaSeekOptions
        )
        dialog.dismiss()
    }

    /**
     * Updates one dialog's message view and result adapter with the outcome of a search.
     */
    private class CaptionSearchCallback(
        private val myNoResults: AppCompatTextView,
        private val novaTrackAdapter: TimestampAdapter?,
        private val activity: CustomExpandedControlsActivity
    ) : CaptionListener {
        /**
         * Results replace the adapter's items and hide the message; the adapter must be non-null.
         */
        public override fun onCaptionsLoaded(searchResults: MutableList<Cue?>?) {
            myNoResults.setVisibility(View.GONE)
            novaTrackAdapter!!.setItems(searchResults)
        }

        public override fun onCaptionError(error: CaptionListener.CaptionError?) {
            myNoResults.setVisibility(View.VISIBLE)

            val errorText: String
            // Maps each known error to its string resource. Any other or null error sets an empty
            // message while the view stays visible.
            when (error) {
                CaptionListener.CaptionError.CAPTION_NOT_SELECTED -> {
                    errorText = activity.getString(StringIds.captionNotSelected)
                }
                CaptionListener.CaptionError.UNABLE_TO_PARSE_CAPTION_FILE -> {
                    errorText = activity.getString(StringIds.captionParseError)
                }
                CaptionListener.CaptionError.INVALID_FILE_URL -> {
                    errorText = activity.getString(StringIds.captionInvalidFileUrl)
                }
                CaptionListener.CaptionError.NETWORK_ERROR -> {
                    errorText = activity.getString(StringIds.captionNetworkError)
                }
                else -> {
                    errorText = ""
                }
            }
            myNoResults.setText(errorText)
        }
    }
}
