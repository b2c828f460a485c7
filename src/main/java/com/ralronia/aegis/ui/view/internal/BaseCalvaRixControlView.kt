/*
 * Draws the playback controls over a CalvaRix player and keeps them in step with it. After
 * inflation every optional widget starts hidden. Once the player reports loaded media, the
 * per-video PlayerOption decides which buttons, labels and seekbar markers appear. Player events
 * reach the inner PlayerListener, which updates the timeline, seekbar, spinner, chapter label and
 * error panel. User input reaches the inner ControlsListener as clicks, seekbar drags and focus
 * changes, and onKeyDown handles remote keys. Whether the panel is shown is held in
 * visibilityLiveData and applied by its observer, and a delayed runnable hides it again while
 * playback runs. setPlayer must come before the load callbacks, because many steps dereference
 * calvaRix with !!.
 */
package com.ralronia.aegis.ui.view.internal

import android.app.AlertDialog
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowInsets
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SearchView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.mediarouter.app.MediaRouteButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cache.CacheFactory
import captions.CaptionListener
import captions.Cue
import com.google.android.gms.cast.framework.CastButtonFactory
import com.ralronia.aegis.player.CalvaRixPlayer as CalvaRix
import com.ralronia.aegis.player.VdoTexturePlayerView
import fetch.PlayerOptions
import fetch.QualityTrackLabel
import app.offline.db.DbAdapter
import app.download.MediaDownloadManager as DownloadManager
import app.model.ErrorCodes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import listener.FullscreenActionListener
import app.calvarix.ui.VdoParamsGenerator
import dash.Logger
import player.ui.Priority
import player.ui.SelectorCallback
import app.model.MediaTrack2 as MediaTrack
import app.model.PlayerError
import app.model.PlayerOption
import orientation.OrientationHelper
import app.playback.PlaybackTimeline as Timeline
import app.playback.VdoInitParams
import res.AnimIds
import app.crash.DrawableIds
import app.crash.LayoutIds
import app.crash.StringIds
import app.crash.ViewIds
import app.playback.session.AnalyticsSession
import theme.ThemeAttrs
import vdo.player.util.ErrorMessageCatalog
import vdo.player.util.PlayerUtils
import java.lang.ref.WeakReference
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Player control overlay: binds the layout's buttons, seekbar, panels and dialogs to a CalvaRix,
 * applies per-video player options, and drives a separate ExoPlayer for the scrubbing preview.
 * Click and seekbar listeners exist only while attached to a window.
 */
abstract class BaseCalvaRixControlView(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
)
    : RelativeLayout(context, attrs, defStyleAttr), OrientationHelper.Listener {

    /**
     * Created in onAttachedToWindow on the looper of handlerThread, and cleared of messages and
     * nulled in onDetachedFromWindow.
     */
    private var backgroundHandler: Handler? = null
    private var handlerThread: HandlerThread? = null
    private var attached = false
    /**
     * Local copy of the fullscreen state. toggleFullscreen flips it and setFullscreenState writes
     * it. applyInsets pads only while it is true, and updateFullscreenButtons uses it to pick
     * which of the two fullscreen buttons shows.
     */
    private var fullscreen = false
    /**
     * Main player, assigned only through setPlayer. Many methods dereference it with !!, so they
     * throw if they run before setPlayer.
     */
    private var calvaRix: CalvaRix? = null

    // player backing the scrubbing preview
    private var exoPlayer: ExoPlayer? = null
    /**
     * Both listener instances are recreated on every attach and nulled on detach. setPlayer
     * registers whatever playerListener instance exists when it runs, and onAttachedToWindow
     * registers the new instance with the current player.
     */
    private var controlsListener: ControlsListener? = null
    private var playerListener: PlayerListener? = null
    /**
     * True from the start of a seekbar drag until it stops or focus is lost. While it is true,
     * player progress and buffer updates do not move the seekbar, so they cannot fight the user's
     * thumb.
     */
    private var isSeeking = false
    /**
     * Computed in setPlayerOption. It needs both a scrubbing preview URL and the
     * showScrubbingPreview flag. It decides whether a drag shows the preview video frame and how
     * computeThumbX offsets the floating labels.
     */
    private var scrubbingPreviewEnabled = false
    /**
     * Holds the params of the last failed load, set by onError and onLoadError. It is cleared on
     * the next onLoading or after a successful retry. While it is non-null, retryLoad has
     * something to retry and scheduleHide never auto-hides the controls.
     */
    private var currentParams: VdoInitParams? = null
    /**
     * True when the last error code is in fatalErrorCodes. retryLoad then refuses to call play and
     * shows a toast instead.
     */
    private var hasFatalError = false
    private var pipRequestListener: PipRequestListener? = null
    private var fullscreenActionListener: FullscreenActionListener? = null
    private var initializationRequestListener: InitializationRequestListener? = null
    private var controllerVisibilityListener: ControllerVisibilityListener? = null
    /**
     * Position in playbackSpeeds nearest to the player's current speed. updateSpeedLabel and
     * showSpeedMenu recompute it before use.
     */
    private var speedIndex = 0
    /**
     * Per-video option object from the player. playerOptions below is its playerConfig.options,
     * and nearly every visibility decision reads it. Its collapseInSettings list is edited in
     * place by several methods, so it is the live contents of the settings menu.
     */
    private var playerOption: PlayerOption? = null
    private var playerOptions: PlayerOptions? = null
    /**
     * Lock state toggled by the lock button. While it is true the controls container is invisible
     * and setPlayerOption shows the lock button with the locked icon.
     */
    private var controlPanelHidden = false
    /**
     * Written by PlayerListener after querying downloads. When the settings button is tapped it
     * decides whether "clearOfflineVideos" is added to or removed from the settings list.
     */
    private var showClearStorageOption = false
    /**
     * Latched to true when setPlayerOption finds "captionSearch" in the settings list.
     * onTracksChanged uses it to put that entry back at the front after a track change removed it.
     */
    private var captionSearchEnabled = false
    /**
     * Last position written by the player or setSeekbarProgress. When seekbar focus is lost while
     * nothing plays, the bar snaps back to this value.
     */
    private var seekbarProgress = 0
    /**
     * Highest analytics step reached so far. Only setCurrentStep raises it, and it never goes back
     * to a lower step.
     */
    private var currentStep: Priority? = null
    /**
     * Set by D-pad keys while the controls are hidden. The next showControls then focuses the
     * seekbar instead of the play button and clears the flag.
     */
    private var focusSeekbarNext = false
    private lateinit var mutableSessionHandler: MutableLiveData<AnalyticsSession>
    /**
     * While picture-in-picture is on, showControls leaves the panel hidden.
     */
    private var pictureInPicture = false
    private var sessionHandler: AnalyticsSession? = null
    private var savedOffline = false
    private var videoLoaded = false
    /**
     * Set by showError from ErrorCodes.errorCodes. retryLoad returns at once unless it is true.
     */
    private var retryAllowed = false
    /**
     * Receives every menu request (speed, quality, captions, chapters, settings). It is lateinit,
     * so opening any menu before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var menuListener: SelectorCallback
    private var searchDialog: AlertDialog? = null
    /**
     * Set by setLocked. While it is true, setProgressVisible ignores calls and player progress no
     * longer moves the seekbar or chapter label.
     */
    private var controlsLocked = false
    /**
     * True from initialize() until onLoading, onLoaded or a play tap. In that window showControls
     * only shows the play button, setControlsVisible does nothing, and a play tap asks the
     * InitializationRequestListener to start loading.
     */
    private var initializing = false
    /**
     * Params delivered with onLoaded. Their clip start, clip end and autoPlay flag drive the
     * seekbar range, chapter filtering, track durations and the caption search adapter. Several
     * readers use !! on its fields.
     */
    private var clipParams: VdoInitParams? = null
    /**
     * Coalesces repeated skip taps. With a 10000 ms skip and three quick forward taps, the first
     * seeks +10 s and sets seekPending, and the next two add 20000 here. When the player reports
     * STATE_READY, applyPendingSeek seeks another 20 s from the position at that moment and clears
     * both fields.
     */
    private var pendingSeekMs = 0L
    private var seekPending = false
    /**
     * Timeline values rebuilt by updateTimeline on every progress tick and timeline change.
     * totalDurationMs also becomes the first seekbar max in onLoaded.
     */
    private var windowDurationSum = 0L
    private var totalDurationMs = 0L
    private var windowOffset = 0L
    private var windowStartTime = 0L
    private var windowEndTime = 0L
    private var orientationHelper: OrientationHelper? = null

    /**
     * A Player.Listener that overrides nothing. It is added to the preview ExoPlayer when that
     * player is built and removed again in releasePlayer.
     */
    private val playerEventListener: Player.Listener = createPlayerEventListener()
    /**
     * Both skip distances start at 10000 ms and are overwritten with the same skipDuration in
     * setPlayerOption. A value of zero or less makes the matching skip button do nothing.
     */
    private var seekForwardMs = 10000
    private var seekBackMs = 10000
    /**
     * Delay before hideRunnable fires. scheduleHide posts the runnable only when this is positive.
     */
    private val autoHideTimeoutMs = 3000
    private val hideRunnable: Runnable = Runnable { hideControls() }
    /**
     * Mirrors the fullscreen field. fullscreenObserver watches it only while attached, and
     * reapplies or clears the cutout padding on each change.
     */
    private val fullscreenLiveData: MutableLiveData<Boolean> = MutableLiveData(false)
    /**
     * Last display-cutout insets, in left, top, right, bottom order. onApplyWindowInsets writes
     * them, and fullscreenObserver reads them back when fullscreen is entered.
     */
    private val insetsLiveData: MutableLiveData<IntArray> = MutableLiveData(intArrayOf(0, 0, 0, 0))
    /**
     * Single source of truth for whether the control panel is shown; isControlsVisible reads it.
     * visibilityObserver applies it to the views only while attached. Because LiveData hands the
     * latest value to an observer when it registers, a change made while detached is applied on
     * the next attach.
     */
    private val visibilityLiveData: MutableLiveData<Int> = MutableLiveData(View.GONE)
    /**
     * Route availability from setMRButtonIfDeviceInNetwork. A value of 1 hides the route button,
     * and updateMediaRouteButton shows it only for values above 1.
     */
    private var routeAvailability = 1
    /**
     * Seeks the preview player inside videoView, not calvaRix, through PlayerUtils.throttle with a
     * 100 ms window on the main dispatcher. The argument is cast to Long, so callers must pass a
     * Long; onSeekPreview passes progress.toLong().
     */
    private val throttledSeek: (Any?) -> Unit =
            PlayerUtils.throttle(100L, CoroutineScope(Dispatchers.Main)) { position: Any? ->
                videoView?.player?.seekTo(position as Long)
            }
    /**
     * applyInsets changes padding only when this is 0, 1 or 3. With the default of 2 the control
     * panel's padding is never touched until setDisplayCutoutMode sets another value.
     */
    private var displayCutoutMode = 2
    /**
     * Entering fullscreen reapplies the stored cutout insets, and leaving it passes zeros.
     * applyInsets checks the fullscreen field as well, so padding appears only when both agree.
     */
    private val fullscreenObserver: Observer<Boolean> = Observer { enabled ->
        if (enabled) {
            val insets = insetsLiveData.value
            if (insets != null) {
                applyInsets(insets)
            }
        } else {
            applyInsets(intArrayOf(0, 0, 0, 0))
        }
    }
    /**
     * Applies a visibility value from visibilityLiveData. The panel parent gets a translucent
     * black scrim while visible and a fully transparent background otherwise. The control panel
     * takes the same visibility, and the listener is told afterwards.
     */
    private val visibilityObserver: Observer<Int> = Observer { visibility ->
        controlPanelParent.setBackgroundColor(
                Color.parseColor(if (visibility == View.VISIBLE) "#88000000" else "#00000000")
        )
        controlPanel.visibility = visibility
        controllerVisibilityListener?.onVisibilityChanged(visibility)
    }
    private val contextRef: WeakReference<Context> = WeakReference(context)

    /**
     * The following views come from the inflated control layout in init. The fields declared
     * lateinit are assigned there as well, so everything is set before any method runs.
     */
    private val controlRow: LinearLayout
    private val controlsContainer: ConstraintLayout
    private var playPauseButton: AppCompatImageButton
    private val seekForwardButton: View
    private val seekBackwardButton: View
    private val durationLabel: AppCompatTextView
    private val positionLabel: AppCompatTextView
    private val statusPanel: LinearLayout
    private val timeSeparator: TextView
    /**
     * Custom seekbar whose progress and max are in milliseconds of playback. It also carries
     * chapter markers and clip times set in setPlayerOption.
     */
    private val seekbar: CustomAppCompatSeekbar
    private val speedLabel: AppCompatTextView
    private val captionsButton: AppCompatImageButton
    private val qualityButton: AppCompatImageButton
    private val enterFullscreenButton: AppCompatImageButton
    private val exitFullscreenButton: AppCompatImageButton
    private val captionSearchButton: AppCompatImageButton
    private val settingsButton: AppCompatImageButton
    private val chaptersButton: AppCompatImageButton
    private val loadingIndicator: ProgressBar
    private val retryButton: AppCompatImageButton
    private val errorLabel: AppCompatTextView
    private val errorPanel: RelativeLayout
    private lateinit var controlPanel: RelativeLayout
    private val replayButton: AppCompatButton
    private val overlayText: AppCompatTextView
    private lateinit var controlPanelParent: ConstraintLayout
    private val lockButton: AppCompatImageButton
    private val restartButton: AppCompatImageButton
    private val endScreen: RelativeLayout
    private val saveOfflineButton: AppCompatImageButton
    /**
     * Player surface for the scrubbing preview, shown inside previewFrame while the user drags the
     * seekbar.
     */
    private var videoView: VdoTexturePlayerView? = null
    private val seekTimeLabel: AppCompatTextView
    private val previewFrame: FrameLayout
    private val previewOverlay: View
    private val topBar: LinearLayout
    private val centerControls: ConstraintLayout
    private val sideBar: LinearLayout
    private val bottomBar: LinearLayout
    private var seekChapterLabel: AppCompatTextView
    private var chapterPanel: ConstraintLayout
    private var chapterTitleLabel: AppCompatTextView
    private val forwardAnimation: Animation
    private val backwardAnimation: Animation
    /**
     * Set once in init from the UI mode. On TV the route button, fullscreen buttons, lock button
     * and save-offline button are kept hidden.
     */
    private var tvMode = false
    /**
     * These stay null unless the theme's primary color is fully opaque when init runs, so every
     * use goes through a null check.
     */
    private var castContainer: LinearLayout? = null
    private var mediaRouteButton: MediaRouteButton? = null

    /**
     * View lookups must follow the inflate call. The visibility writes below set the hidden start
     * state that setPlayerOption and onCalvaRixReady later open up.
     */
    init {
        // Inflating with this view as parent attaches the layout's children directly to it. Every
        // findViewById below depends on that having happened first.
        LayoutInflater.from(context).inflate(LayoutIds.controlView, this)
        findViewById<AppCompatTextView>(ViewIds.replayText).text =
                PlayerUtils.getLocalizedString(context, "REPLAY", StringIds.replay)
        controlRow = findViewById(ViewIds.controlRow)
        controlsContainer = findViewById(ViewIds.controlsContainer)
        playPauseButton = findViewById(ViewIds.playPauseButton)
        seekForwardButton = findViewById(ViewIds.seekForwardButton)
        seekBackwardButton = findViewById(ViewIds.seekBackwardButton)
        durationLabel = findViewById(ViewIds.durationText)
        positionLabel = findViewById(ViewIds.positionText)
        statusPanel = findViewById(ViewIds.statusPanel)
        // The status panel is shown only for audio-only media, by setPlayerOption and
        // setControlsVisible.
        statusPanel.visibility = View.GONE
        timeSeparator = findViewById(ViewIds.timeSeparator)
        seekbar = findViewById(ViewIds.seekbar)
        speedLabel = findViewById(ViewIds.speedText)
        captionsButton = findViewById(ViewIds.captionsButton)
        qualityButton = findViewById(ViewIds.qualityButton)
        enterFullscreenButton = findViewById(ViewIds.enterFullscreenButton)
        exitFullscreenButton = findViewById(ViewIds.exitFullscreenButton)
        captionSearchButton = findViewById(ViewIds.captionSearchButton)
        settingsButton = findViewById(ViewIds.settingsButton)
        chaptersButton = findViewById(ViewIds.chaptersButton)
        loadingIndicator = findViewById(ViewIds.loadingIndicator)
        retryButton = findViewById(ViewIds.retryButton)
        errorLabel = findViewById(ViewIds.errorText)
        errorPanel = findViewById(ViewIds.errorPanel)
        controlPanel = findViewById(ViewIds.controlPanel)
        replayButton = findViewById(ViewIds.replayButton)
        overlayText = findViewById(ViewIds.overlayText)
        controlPanelParent = findViewById(ViewIds.controlPanelParent)
        lockButton = findViewById(ViewIds.lockButton)
        restartButton = findViewById(ViewIds.restartButton)
        endScreen = findViewById(ViewIds.endScreen)
        saveOfflineButton = findViewById(ViewIds.saveOfflineButton)
        videoView = findViewById(ViewIds.previewVideoView)
        seekTimeLabel = findViewById(ViewIds.seekTimeText)
        previewFrame = findViewById(ViewIds.previewFrame)
        previewOverlay = findViewById(ViewIds.previewOverlay)
        topBar = findViewById(ViewIds.topBar)
        centerControls = findViewById(ViewIds.centerControls)
        sideBar = findViewById(ViewIds.sideBar)
        bottomBar = findViewById(ViewIds.bottomBar)
        seekChapterLabel = findViewById(ViewIds.seekChapterText)
        chapterPanel = findViewById(ViewIds.chapterPanel)
        chapterTitleLabel = findViewById(ViewIds.chapterTitleText)
        captionsButton.visibility = View.GONE
        captionSearchButton.visibility = View.GONE
        settingsButton.visibility = View.GONE
        // INVISIBLE rather than GONE keeps the chapters button's space in the layout while it is
        // hidden.
        chaptersButton.visibility = View.INVISIBLE
        videoView?.visibility = View.GONE
        errorPanel.visibility = View.GONE
        loadingIndicator.visibility = View.GONE
        // No observer is registered yet, so this only seeds the value. The observer applies it on
        // attach.
        visibilityLiveData.value = View.GONE
        replayButton.visibility = View.GONE
        overlayText.visibility = View.GONE
        forwardAnimation = AnimationUtils.loadAnimation(context, AnimIds.seekForward)
        backwardAnimation = AnimationUtils.loadAnimation(context, AnimIds.seekBackward)
        tvMode = isTvMode()
        // The route button is set up only when the theme's primary color has full alpha. Otherwise
        // a localized message with the color in hex is logged, and castContainer and
        // mediaRouteButton stay null for the view's whole life.
        if (hasOpaquePrimaryColor()) {
            castContainer = findViewById(ViewIds.castContainer)
            mediaRouteButton = LayoutInflater.from(context)
                    .inflate(LayoutIds.mediaRouteButton, castContainer)
                    .findViewById(ViewIds.mediaRouteButton)
            // On TV the button is hidden straight away, and updateMediaRouteButton keeps it hidden
            // afterwards.
            if (tvMode && mediaRouteButton != null) {
                mediaRouteButton!!.visibility = View.GONE
            }
            val applicationContext = context.applicationContext!!
            CastButtonFactory.setUpMediaRouteButton(applicationContext, mediaRouteButton!!)
        } else {
            Log.e(
                    "er.PlayerSdk",
                    PlayerUtils.getLocalizedString(context, "VDO_PRIMARY_COLOR_MSG_LONG", StringIds.primaryColorMessageLong)
                            + Integer.toHexString(Logger.resolveColor(context, 0, ThemeAttrs.colorPrimary))
            )
        }
    }

    /**
     * Receives the panel's visibility value each time visibilityObserver applies it.
     */
    interface ControllerVisibilityListener {
        fun onVisibilityChanged(visibility: Int)
    }

    /**
     * Called when the play button is tapped while the view is still initializing, so the host can
     * start loading media.
     */
    interface InitializationRequestListener {
        fun onInitializationRequested()
    }

    interface PipRequestListener

    /**
     * A missing step counts as Priority.DEFAULT when ranks are compared.
     */
    private val currentStepOrDefault: Priority get() = currentStep ?: Priority.DEFAULT

    /**
     * Raises the recorded step only. When compareRank of the current step against newStep is
     * negative, the new step is stored and its name is passed to the analytics session, if one is
     * set. An equal or lower step changes nothing.
     */
    private fun setCurrentStep(newStep: Priority?) {
        if (currentStepOrDefault.compareRank(newStep) < 0) {
            currentStep = newStep
            sessionHandler?.setStep(newStep?.name)
        }
    }

    /**
     * A null error hides the error panel, disables retry and shows the controls, which is how
     * onLoading clears an earlier failure. A non-null error stops the spinner, writes the message,
     * decides whether retry is allowed and hides the controls, leaving the error panel on screen.
     */
    private fun showError(playerError: PlayerError?) {
        if (playerError != null) {
            setProgressVisible(false)
            val instance = ErrorMessageCatalog.getInstance(context)
            val code = playerError.code

            // Codes found in the error catalog, and code 5135, get a message built here. Every
            // other code uses the error's own buildUserMessage.
            val isKnownError = instance.messages.keys.contains(code)
            val detail = instance.messages[code]

            val isRTL = isKnownError && instance.languageId == 1

            val message = if (isKnownError || code == 5135) {
                val detailMessage = detail?.message
                val builder = StringBuilder()

                // When the catalog's languageId is 1, the code is followed by a line break and
                // U+202B (right-to-left embedding) before the detail text. Otherwise the default
                // form reads "Error: <code>. <detail>".
                if (isRTL) {
                    builder.append(instance.getString("ERROR", "Error"))
                            .append(". ")
                            .append(code)
                            .append("\n \u202b ")
                } else {
                    builder.append(instance.getString("ERROR", "Error:"))
                            .append(' ')
                            .append(code)
                            .append(". ")
                }

                builder.append(detailMessage).toString()
            } else {
                playerError.buildUserMessage()
            }

            errorLabel.text = message
            errorPanel.visibility = View.VISIBLE
            // Retry stays enabled only for codes listed in ErrorCodes.errorCodes. The fatal-code
            // check in retryLoad is separate.
            retryAllowed = ErrorCodes.errorCodes.contains(code)
            hideControls()
        } else {
            errorPanel.visibility = View.GONE
            retryAllowed = false
            showControls()
        }
    }

    /**
     * Does nothing while the controls are locked. A request to show the spinner when it is already
     * visible returns early. Visibility is applied through setVisibilityGuarded, so the player
     * option flags still apply.
     */
    private fun setProgressVisible(visible: Boolean) {
        if (controlsLocked) return
        if (loadingIndicator.visibility == View.VISIBLE && visible) return

        setVisibilityGuarded(
                loadingIndicator,
                if (visible) View.VISIBLE else View.GONE
        )
    }

    /**
     * Looks up the same control panel parent held in controlPanelParent and pads it by the cutout
     * insets. This happens only when the cutout mode is 0, 1 or 3. Outside fullscreen the padding
     * is reset to zero.
     */
    private fun applyInsets(insets: IntArray) {
        val paddedView = findViewById<View>(ViewIds.controlPanelParent)
        if (arrayOf(3, 1, 0).contains(displayCutoutMode)) {
            if (fullscreen) {
                paddedView.setPadding(
                        insets[0],
                        insets[1],
                        insets[2],
                        insets[3]
                )
            } else {
                paddedView.setPadding(0, 0, 0, 0)
            }
        }
    }

    /**
     * Used by onLoaded to reveal the panels that initialize() made invisible.
     */
    private fun showMainPanels() {
        sideBar.visibility = View.VISIBLE
        controlRow.visibility = View.VISIBLE
        bottomBar.visibility = View.VISIBLE
        topBar.visibility = View.VISIBLE
        castContainer?.visibility = View.VISIBLE
    }

    /**
     * Needs retryAllowed, a player and the params of a failed load. On a non-fatal error it hides
     * the error panel, calls play and clears currentParams, so a second tap does nothing until the
     * next failure. A fatal error only logs and shows a short toast.
     */
    private fun retryLoad() {
        if (!retryAllowed) return
        if (calvaRix != null && currentParams != null) {
            if (!hasFatalError) {
                errorPanel.visibility = View.GONE
                calvaRix!!.play()
                currentParams = null
            } else {
                Log.e("CalvaRixControlView", "cannot retry loading params")
                Toast.makeText(context, "cannot retry loading params", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Moves back by seekBackMs through seekBy, so quick repeated taps are coalesced until the
     * player is ready again.
     */
    private fun seekBackward() {
        if (calvaRix != null) {
            val backwardMs = seekBackMs
            if (backwardMs > 0) {
                seekBy(-backwardMs)
            }
        }
    }

    /**
     * Forward counterpart of seekBackward, using seekForwardMs.
     */
    private fun seekForward() {
        if (calvaRix != null) {
            val forwardMs = seekForwardMs
            if (forwardMs > 0) {
                seekBy(forwardMs)
            }
        }
    }

    private fun createPlayerEventListener(): Player.Listener {
        return object : Player.Listener {}
    }

    /**
     * Runs when a seekbar drag starts. It shows the preview video when scrubbing preview is
     * enabled, and the time label unless the media is audio-only. All control panels become
     * INVISIBLE so only the seekbar and the floating preview remain.
     */
    private fun showSeekPreview() {
        if (scrubbingPreviewEnabled) {
            previewFrame.visibility = View.VISIBLE
            videoView?.visibility = View.VISIBLE
        }
        // Requires calvaRix to be set; the !! throws otherwise.
        if (!calvaRix!!.playerOption.isAudioOnly) {
            seekTimeLabel.visibility = View.VISIBLE
        } else {
            seekTimeLabel.visibility = View.INVISIBLE
        }
        topBar.visibility = View.INVISIBLE
        centerControls.visibility = View.INVISIBLE
        controlRow.visibility = View.INVISIBLE
        sideBar.visibility = View.INVISIBLE
        bottomBar.visibility = View.INVISIBLE
        chapterPanel.visibility = View.INVISIBLE
    }

    /**
     * Restores the panels hidden by showSeekPreview and removes the preview, the time label and
     * the chapter label. The chapter panel comes back only when showChapters is on and chapters
     * exist; otherwise it keeps its current visibility. The !! means calvaRix must already be set.
     */
    private fun hideSeekPreview() {
        videoView?.visibility = View.GONE
        previewFrame.visibility = View.GONE
        seekTimeLabel.visibility = View.GONE
        topBar.visibility = View.VISIBLE
        centerControls.visibility = View.VISIBLE
        controlRow.visibility = View.VISIBLE
        sideBar.visibility = View.VISIBLE
        bottomBar.visibility = View.VISIBLE
        seekChapterLabel.visibility = View.GONE
        if (calvaRix!!.playerOption.isAudioOnly) {
            chapterPanel.visibility = View.INVISIBLE
        } else if (playerOptions?.showChapters == true) {
            val chapters = playerOption?.chapters
            if (chapters != null && !chapters.isEmpty()) {
                chapterPanel.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Builds a new caption search dialog each time and replaces searchDialog. The !! on clipParams
     * means this requires onCalvaRixReady to have run.
     */
    private fun showSearchDialogPanel() {
        // Records the click step before the dialog is built. Typing a query later raises the step
        // to SEARCH.
        setCurrentStep(Priority.CLICK)

        val dialogBuilder = AlertDialog.Builder(context)
        // Inflated with attachToRoot false so the dialog, not this view, becomes the parent of the
        // content.
        val dialogView = LayoutInflater.from(context).inflate(LayoutIds.captionSearchDialog, this, false)

        val searchEditText = dialogView.findViewById<SearchView>(ViewIds.captionSearchView)
        searchEditText.queryHint = PlayerUtils.getLocalizedString(
                context,
                "TYPE_HERE",
                StringIds.typeHere
        )

        val captionList = dialogView.findViewById<RecyclerView>(ViewIds.captionSearchResults)
        val emptyResultText = dialogView.findViewById<AppCompatTextView>(ViewIds.captionSearchEmptyText)
        val titleView = dialogView.findViewById<AppCompatTextView>(ViewIds.captionSearchTitle)

        titleView.text = PlayerUtils.getLocalizedString(
                context,
                "CAPTION_SEARCH_DIALOG_TITLE",
                StringIds.captionSearchDialogTitle
        )

        dialogBuilder.setView(dialogView)
        // searchDialog is assigned before show() so that the show listener and
        // onSearchResultClicked can reach this dialog.
        searchDialog = dialogBuilder.create()

        // The adapter gets the autoPlay flag and the clip bounds, presumably so it can place cue
        // times within the clip. Both bounds use !!, so the dialog needs onLoaded to have
        // delivered params.
        val timestampAdapter = TimestampAdapter(
                context,
                clipParams?.autoPlay == true,
                clipParams?.clipStartMs!!,
                clipParams?.clipEndMs!!,
                TimestampAdapter.ItemClickListener { item -> onSearchResultClicked(item) }
        )

        captionList.adapter = timestampAdapter
        captionList.layoutManager = LinearLayoutManager(
                context,
                RecyclerView.VERTICAL,
                layoutDirection == View.LAYOUT_DIRECTION_RTL
        )

        searchEditText.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                // Every non-empty change starts a caption search. Results replace the list, while
                // an empty result or a caption error clears it and shows the empty-result text. An
                // empty query clears the list and hides that text.
                if (newText.length > 0) {
                    setCurrentStep(Priority.SEARCH)
                    calvaRix?.searchCaptions(newText, object : CaptionListener {
                        override fun onCaptionsLoaded(searchResults: List<Cue>) {
                            if (searchResults.isEmpty()) {
                                timestampAdapter.clear()
                                emptyResultText.visibility = View.VISIBLE
                            } else {
                                emptyResultText.visibility = View.GONE
                                timestampAdapter.setItems(searchResults)
                            }
                        }

                        override fun onCaptionError(error: CaptionListener.CaptionError) {
                            timestampAdapter.clear()
                            emptyResultText.visibility = View.VISIBLE
                        }
                    })
                } else {
                    timestampAdapter.clear()
                    emptyResultText.visibility = View.GONE
                }
                return true
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                // Returning false lets SearchView handle submit itself. Searching happens only on
                // text change.
                return false
            }
        })

        searchDialog?.setOnShowListener {
            setSearchDialogLayoutDirection(searchEditText)
        }

        searchDialog?.show()
    }

    /**
     * Runs from the show listener, by which point the dialog has a window. It copies this view's
     * layout direction onto the dialog and the search field.
     */
    private fun setSearchDialogLayoutDirection(searchView: SearchView) {
        val window = searchDialog?.window!!
        window.decorView.layoutDirection = layoutDirection
        searchView.layoutDirection = layoutDirection
    }

    /**
     * Seeks the main player to the cue's start time, records a SEEK step, then closes and forgets
     * the dialog. A null item is ignored.
     */
    private fun onSearchResultClicked(item: Cue?) {
        if (item != null) {
            setCurrentStep(Priority.SEEK)
            calvaRix!!.seekTo(item.startTime)
            searchDialog?.dismiss()
            searchDialog = null
        }
    }

    /**
     * Stops any helper still running before starting a fresh one, so repeated attaches never leave
     * two helpers reporting to this view.
     */
    private fun attachOrientationHelper() {
        orientationHelper?.stop()
        val helper = OrientationHelper(context)
        orientationHelper = helper
        helper.start(this)
    }

    private fun detachOrientationHelper() {
        orientationHelper?.stop()
        orientationHelper = null
    }

    /**
     * Does nothing without a fullscreen listener. Otherwise the state and its LiveData flip first,
     * then the listener is asked. The buttons are swapped only if the listener returns true, while
     * the flipped state is kept either way.
     */
    private fun toggleFullscreen() {
        if (fullscreenActionListener != null) {
            fullscreen = !fullscreen
            fullscreenLiveData.value = fullscreen
            if (fullscreenActionListener!!.onFullscreenAction(fullscreen)) {
                updateFullscreenButtons()
            }
        }
    }

    /**
     * Shows the controls container again and puts the open-lock icon on the lock button.
     */
    private fun unlockControls() {
        controlsContainer.visibility = View.VISIBLE
        controlPanelHidden = false
        lockButton.setImageDrawable(
                ResourcesCompat.getDrawable(resources, DrawableIds.unlocked, null)
        )
    }

    /**
     * Hides the controls container but keeps its space, and puts the locked icon on the lock
     * button. The lock button itself is outside this container, so it can still be tapped.
     */
    private fun lockControls() {
        controlsContainer.visibility = View.INVISIBLE
        controlPanelHidden = true
        lockButton.setImageDrawable(
                ResourcesCompat.getDrawable(resources, DrawableIds.locked, null)
        )
    }

    /**
     * Called by showControls when the panel becomes visible. The icon and speed label refresh only
     * while visible, so they are brought up to date here, and the spinner is synced to buffering.
     */
    private fun refreshControls() {
        updatePlayPauseIcon()
        updateSpeedLabel()
        showControls()
        val player = calvaRix
        if (player != null) {
            setProgressVisible(player.playerState == Player.STATE_BUFFERING)
        }
    }

    /**
     * Registered on attach and removed on detach. observeForever has no lifecycle owner, so the
     * removal is the only thing that stops delivery.
     */
    private fun observeFullscreen() {
        fullscreenLiveData.observeForever(fullscreenObserver)
    }

    private fun unobserveFullscreen() {
        fullscreenLiveData.removeObserver(fullscreenObserver)
    }

    private fun observeVisibility() {
        visibilityLiveData.observeForever(visibilityObserver)
    }

    private fun unobserveVisibility() {
        visibilityLiveData.removeObserver(visibilityObserver)
    }

    /**
     * Seeks the preview player to the dragged position, then moves the preview frame and both
     * floating labels to the x returned by computeThumbX. The time label shows the position
     * formatted as playback time.
     */
    private fun onSeekPreview(progress: Int) {
        throttledSeek(progress.toLong())
        val thumbX = computeThumbX(progress, seekbar.max)
        previewFrame.translationX = thumbX
        seekTimeLabel.translationX = thumbX
        seekChapterLabel.translationX = thumbX
        seekTimeLabel.text = PlayerUtils.formatPlaybackTime(progress)
    }

    /**
     * Only delegates. The preview player is rebuilt for each call.
     */
    private fun prepareScrubbingPreview(previewUrl: String, startPosition: Long) {
        prepareScrubbingPlayer(previewUrl, startPosition)
    }

    /**
     * True only when the resolved primary color has alpha 255. Both the route button setup and
     * onPrimaryColorMissing depend on it.
     */
    private fun hasOpaquePrimaryColor(): Boolean {
        return Color.alpha(Logger.resolveColor(context, 0, ThemeAttrs.colorPrimary)) == 255
    }

    /**
     * The route button shows only when casting is enabled in options, the device is not a TV and
     * routeAvailability is above 1. The button is null when the theme check in init failed.
     */
    private fun updateMediaRouteButton() {
        val show = playerOptions?.enableChromecast == true && !tvMode && routeAvailability > 1
        val button = mediaRouteButton
        if (button != null) {
            setVisibilityGuarded(button, if (show) View.VISIBLE else View.GONE)
        }
    }

    /**
     * Runs when the player reaches STATE_READY. Any skip distance saved during the previous seek
     * is applied from the current position and clamped to the range from 0 to the duration. With
     * position 50000, pending 20000 and duration 60000, the target 70000 is clamped to 60000.
     * seekPending is cleared even when nothing was saved.
     */
    private fun applyPendingSeek() {
        if (seekPending) {
            if (pendingSeekMs != 0L) {
                val current = calvaRix?.currentPosition
                if (current != null) {
                    val player = calvaRix
                    if (player != null) {
                        val target = current + pendingSeekMs
                        player.seekTo(max(0L, min(target, calvaRix!!.duration)))
                    }
                }
                pendingSeekMs = 0L
            }
            seekPending = false
        }
    }

    /**
     * Skipped while detached; onAttachedToWindow calls it again. Both buttons pass through
     * setVisibilityGuarded, so options and TV mode can still keep them hidden.
     */
    private fun updateFullscreenButtons() {
        if (!isAttachedToWindow) return

        setVisibilityGuarded(enterFullscreenButton, if (fullscreen) View.GONE else View.VISIBLE)
        setVisibilityGuarded(exitFullscreenButton, if (fullscreen) View.VISIBLE else View.GONE)
    }

    /**
     * Any pending hide is cancelled first, so each call restarts the 3 s delay. A new hide is
     * posted only while attached, with no failed load awaiting retry, and while the player reports
     * that it is playing.
     */
    private fun scheduleHide() {
        removeCallbacks(hideRunnable)
        val player = calvaRix
        val playing = player != null && player.isPlaying()
        if (autoHideTimeoutMs > 0 && isAttachedToWindow && currentParams == null && playing) {
            postDelayed(hideRunnable, autoHideTimeoutMs.toLong())
        }
    }

    /**
     * The icon is refreshed only while the controls are visible and attached. refreshControls
     * catches up when the panel is shown again.
     */
    private fun updatePlayPauseIcon() {
        if (isControlsVisible() && isAttachedToWindow) {
            val icon = if (isPlayingAction()) {
                DrawableIds.pause
            } else {
                DrawableIds.play
            }
            playPauseButton.setImageDrawable(ResourcesCompat.getDrawable(resources, icon, null))
        }
    }

    /**
     * The label shows the speed string at the index PlayerUtils.nearestIndex returns for the
     * player's speed in playbackSpeeds. It is hidden when speed sits in the settings list or there
     * is no player. Any exception, including one from the !! on the settings list, is logged
     * through DbAdapter instead of being thrown.
     */
    private fun updateSpeedLabel() {
        if (isControlsVisible() && isAttachedToWindow) {
            try {
                val player = calvaRix
                if (player != null) {
                    if (!playerOptions?.collapseInSettings!!.contains("speed")) {
                        val speed = calvaRix!!.playbackSpeed
                        speedIndex = PlayerUtils.nearestIndex(playbackSpeeds.toFloatArray(), speed)
                        // setVisibilityGuarded refuses to show the label unless showSpeedControl
                        // is true, even though this branch asks for VISIBLE.
                        setVisibilityGuarded(speedLabel, View.VISIBLE)
                        speedLabel.text = playbackSpeedLabels[speedIndex]
                        return
                    }
                }
                setVisibilityGuarded(speedLabel, View.GONE)
            } catch (e: Exception) {
                DbAdapter.getInstance(context).logCrashAsync(e, null, true)
            }
        }
    }

    /**
     * Scans the player's tracks for captions. With at least one caption track on non-audio media,
     * the captions button follows its option flags. The search button additionally needs caption
     * search enabled, "captionSearch" absent from settings, and a caption track currently
     * selected. Otherwise both buttons hide and their settings entries are removed.
     */
    private fun updateCaptionsButton() {
        val tracks = calvaRix!!.availableTracks
        val selected = calvaRix!!.selectedTracks
        Log.i("CalvaRixControlView", "${tracks.size} tracks available")

        val captionTracks = ArrayList<MediaTrack>()
        for (track in tracks) {
            if (track.type == TYPE_CAPTIONS) {
                captionTracks.add(track)
            }
        }
        val captionSelected = selected.any { it.type == TYPE_CAPTIONS }

        if (captionTracks.size > 0) {
            val player = calvaRix
            if (player == null || !player.playerOption.isAudioOnly) {
                if (playerOptions?.showCaptionsControl == true &&
                        playerOptions?.collapseInSettings?.contains("captions") == false) {
                    setVisibilityGuarded(captionsButton, View.VISIBLE)
                } else {
                    captionsButton.visibility = View.GONE
                }

                if (playerOptions?.enableCaptionSearch == true) {
                    val collapsed = playerOptions?.collapseInSettings
                    if (collapsed != null && !collapsed.contains("captionSearch") && captionSelected) {
                        setVisibilityGuarded(captionSearchButton, View.VISIBLE)
                        return
                    }
                }
                captionSearchButton.visibility = View.GONE
                return
            }
        }
        captionsButton.visibility = View.GONE
        captionSearchButton.visibility = View.GONE
        playerOptions?.collapseInSettings?.remove("captions")
        playerOptions?.collapseInSettings?.remove("captionSearch")
    }

    /**
     * Called from onLoading to clear the previous video's progress, times, track buttons, spinner,
     * error panel and chapter display before the new load.
     */
    private fun resetUi() {
        seekbarProgress = 0
        seekbar.progress = 0
        seekbar.secondaryProgress = 0
        positionLabel.text = PlayerUtils.formatPlaybackTime(0)
        durationLabel.text = PlayerUtils.formatPlaybackTime(0)

        captionsButton.visibility = View.GONE
        captionSearchButton.visibility = View.GONE
        settingsButton.visibility = View.GONE
        loadingIndicator.visibility = View.GONE
        errorPanel.visibility = View.GONE

        chapterTitleLabel.text = ""
        chapterPanel.visibility = View.GONE
        chapterTitleLabel.visibility = View.GONE
    }

    /**
     * Needs a player option whose chapters list is non-null, since the !! throws otherwise. With
     * chapters on non-audio media the button shows unless chapters are listed in settings, in
     * which case it is left as it is. In all other cases the button hides and the settings entry
     * is removed.
     */
    private fun updateChaptersButton() {
        val option = playerOption
        if (option != null) {
            val chapters = option.chapters!!
            if (!chapters.isEmpty()) {
                val player = calvaRix
                if (player == null || !player.playerOption.isAudioOnly) {
                    if (!playerOptions?.collapseInSettings!!.contains("chapters")) {
                        setVisibilityGuarded(chaptersButton, View.VISIBLE)
                    }
                    return
                }
            }
        }
        setVisibilityGuarded(chaptersButton, View.GONE)
        playerOptions?.collapseInSettings?.remove("chapters")
    }

    /**
     * A quality choice needs more than one video track. With one or none, the button hides and
     * "quality" is removed from the settings list. With several, the button shows only when
     * quality control is on and the entry is not collapsed into settings.
     */
    private fun updateQualityButton() {
        val tracks = calvaRix!!.availableTracks
        Log.i("CalvaRixControlView", "${tracks.size} tracks available")

        val qualityTracks = ArrayList<MediaTrack>()
        for (track in tracks) {
            if (track.type == TYPE_VIDEO) {
                qualityTracks.add(track)
            }
        }

        if (qualityTracks.size > 1) {
            if (playerOptions?.showQualityControl == true &&
                    playerOptions?.collapseInSettings?.contains("quality") == false) {
                setVisibilityGuarded(qualityButton, View.VISIBLE)
                return
            }
            qualityButton.visibility = View.GONE
        } else {
            qualityButton.visibility = View.GONE
            playerOptions?.collapseInSettings?.remove("quality")
        }
    }

    // keeps the preview centred on the thumb without leaving the seekbar bounds
    private fun computeThumbX(progress: Int, maxValue: Int): Float {
        // A zero max would divide by zero below, so position 0 is returned instead.
        if (maxValue == 0) return 0f

        val width: Int
        val offset: Int
        if (scrubbingPreviewEnabled) {
            width = previewFrame.width
            offset = 0
        } else {
            // Without a scrubbing preview, the chapter label is measured when it holds non-blank
            // text, and the time label otherwise. Half its width is then added back as offset.
            val previewTarget = if (seekChapterLabel.text != null && seekChapterLabel.text.trim().length > 0) {
                seekChapterLabel
            } else {
                seekTimeLabel
            }
            width = previewTarget.width
            offset = width / 2
        }

        val seekWidth = seekbar.width
        val halfWidth = width / 2
        val rightBoundary = seekWidth - halfWidth
        val trackWidth = seekWidth.toFloat()
        // Example with preview: seekbar 1000 px, frame 200 px, max 60000 and progress 30000 give
        // thumbX 500. The bounds are 100 and 900, so the result is 500 - 100 + 0 = 400, which
        // centres the frame on the thumb. At progress 3000, thumbX is 50, which is below 100, so
        // the result is 0. At progress 57000, thumbX is 950, which reaches 900, so the result is
        // 1000 - 200 = 800.
        val thumbX = progress * trackWidth / maxValue
        val leftBoundary = halfWidth.toFloat()

        if (thumbX < leftBoundary) {
            return offset + 0f
        }
        if (thumbX >= rightBoundary) {
            return trackWidth - width + offset
        }
        return thumbX - leftBoundary + offset
    }

    /**
     * The idle and ended states, or a missing player, count as inactive.
     */
    private fun isPlayerActive(): Boolean {
        val player = calvaRix
        val state = player?.playerState ?: Player.STATE_IDLE
        return !(calvaRix == null || state == Player.STATE_IDLE || state == Player.STATE_ENDED)
    }

    /**
     * Returns the bitrate of the first audio track in the array, or 0 when there is none. Video
     * track labels and options use it.
     */
    private fun getSelectedAudioBitrate(tracks: Array<MediaTrack>): Int {
        for (track in tracks) {
            if (track.type == TYPE_AUDIO) {
                return track.bitrate
            }
        }
        return 0
    }

    /**
     * Walks the chapters from last to first and returns the first whose start, in seconds times
     * 1000, is at or before the position. This assumes chapters are sorted by start time. With
     * chapters at 0 s, 60 s and 120 s and position 90000, the 60 s chapter's title is returned. A
     * position before every start, or no chapters, gives null.
     */
    private fun findChapterTitle(position: Long): String? {
        val chapters = playerOption?.chapters
        if (chapters != null && !playerOption?.chapters!!.isEmpty()) {
            for (chapter in playerOption?.chapters!!.reversed()) {
                if (position >= chapter.startTime.toLong() * 1000) {
                    return chapter.title
                }
            }
        }
        return null
    }

    /**
     * Only one skip seek is in flight at a time. The first call seeks right away, clamped to the
     * range from 0 to the duration, and marks a seek pending. Later calls only add to
     * pendingSeekMs until the player reports STATE_READY and applyPendingSeek uses the sum.
     */
    private fun seekBy(deltaMs: Int) {
        if (!seekPending) {
            seekPending = true
            val current = calvaRix?.currentPosition
            if (current != null) {
                val player = calvaRix
                if (player != null) {
                    val target = current + deltaMs
                    player.seekTo(max(0L, min(target, calvaRix!!.duration)))
                }
            }
        } else {
            pendingSeekMs += deltaMs.toLong()
        }
    }

    /**
     * Playing means the player exists, is neither idle nor ended, and reports isPlaying.
     */
    private fun isPlayingAction(): Boolean {
        val player = calvaRix
        val state = player?.playerState ?: Player.STATE_IDLE
        val playing = calvaRix != null && state != Player.STATE_IDLE && state != Player.STATE_ENDED && calvaRix!!.isPlaying()
        videoLoaded = true
        return playing
    }

    /**
     * Builds the option list for a track menu of the given type. It returns at once without a
     * player.
     */
    private fun showTrackSelection(type: Int, label: QualityTrackLabel?) {
        val player = calvaRix ?: return
        val tracks = player.availableTracks
        Log.i("CalvaRixControlView", "${tracks.size} tracks available")

        val groups = ArrayList<MediaTrack>()
        for (track in tracks) {
            if (track.type == type) {
                groups.add(track)
            }
        }

        val selectedArray = calvaRix!!.selectedTracks
        val currentTrack = selectedArray.firstOrNull { it.type == type }
        val isForced = !calvaRix!!.isAdaptive()

        // When the player is not adaptive and the menu is for video, no video track is marked. The
        // index stays -1, so the Auto entry added below becomes the selected row.
        var selectedIdx = if (currentTrack != null && (!isForced || type != TYPE_VIDEO)) {
            groups.indexOfFirst { it == currentTrack }
        } else {
            -1
        }

        val audioBitrate = getSelectedAudioBitrate(selectedArray)
        var duration = calvaRix!!.duration
        val params = clipParams
        // For an autoplay clip the duration passed to labels is the clip length. For example, clip
        // start 30000 and clip end 90000 give 60000.
        if (params != null && params.autoPlay) {
            duration = params.clipEndMs - params.clipStartMs
        }

        if (type == TYPE_VIDEO && label != null) {
            val videoTracks = ArrayList<MediaTrack>()
            for (track in groups) {
                if (track.type == TYPE_VIDEO) {
                    videoTracks.add(track)
                }
            }
            // Video labels are formatted against the selected audio bitrate and the duration. The
            // label style comes from the option's qualityTrackLabel.
            TrackLabelFormatter(audioBitrate).applyLabels(videoTracks, label, duration)
        }

        val options = ArrayList<TrackOption>()
        // Audio-only media passes a zero duration to every option, but the Auto entry below still
        // uses the player's full duration.
        if (calvaRix!!.playerOption.isAudioOnly) {
            duration = 0L
        }
        for (track in groups) {
            options.add(
                    if (type == TYPE_VIDEO) TrackOption(track, audioBitrate, duration)
                    else TrackOption(track, 0, duration)
            )
        }

        // Captions get a trailing turn-off entry, which is marked when no caption track was
        // selected. Video with more than one track gets a trailing Auto entry, marked the same
        // way. For example, three video tracks with no marked track give four options and selected
        // index 3.
        if (type == TYPE_CAPTIONS && options.size > 0) {
            options.add(TrackOption(MediaTrack.TURN_OFF_CAPTIONS, 0, duration))
            if (selectedIdx < 0) {
                selectedIdx = options.size - 1
            }
        } else if (type == TYPE_VIDEO && options.size > 1) {
            options.add(TrackOption(MediaTrack.AUTO_TRACK, 0, calvaRix!!.duration))
            if (selectedIdx < 0) {
                selectedIdx = options.size - 1
            }
        }

        // Nothing is sent when there are no options. The menu type is 3 for video and 6 otherwise,
        // and the selected index travels as a string.
        if (options.size != 0) {
            menuListener.onSelected(
                    if (type != TYPE_VIDEO) 6 else 3,
                    selectedIdx.toString(),
                    options
            )
        }
    }

    /**
     * True only when the system UI mode is television.
     */
    private fun isTvMode(): Boolean {
        val modeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        return modeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }

    /**
     * Applies the server player options to every control. Requires calvaRix to be set and
     * clipParams to be non-null because of the !! below, so it runs from onCalvaRixReady after
     * clipParams is assigned.
     */
    private fun setPlayerOption(option: PlayerOption?) {
        // A null option leaves every control as it was.
        if (option == null) return
        playerOption = option

        val updatedPlayerOptions = option.playerConfig?.options
        playerOptions = updatedPlayerOptions

        // The speed label shows only when speed control is on and speed is not collapsed into
        // settings. updateSpeedLabel and setVisibilityGuarded later keep the same rule.
        if (updatedPlayerOptions != null && updatedPlayerOptions.showSpeedControl == true) {
            if (playerOptions?.collapseInSettings?.contains("speed") == true) {
                speedLabel.visibility = View.GONE
            } else {
                speedLabel.visibility = View.VISIBLE
            }
        } else {
            speedLabel.visibility = View.GONE
        }

        if (playerOptions?.showProgressBar == true) {
            seekbar.visibility = View.VISIBLE
        } else {
            seekbar.visibility = View.GONE
        }

        if (playerOptions?.showBackward == true) {
            seekBackwardButton.visibility = View.VISIBLE
        } else {
            seekBackwardButton.visibility = View.INVISIBLE
        }

        if (playerOptions?.showForward == true) {
            seekForwardButton.visibility = View.VISIBLE
        } else {
            seekForwardButton.visibility = View.INVISIBLE
        }

        if (playerOptions?.showForward == true) {
            seekForwardButton.visibility = View.VISIBLE
        } else {
            seekForwardButton.visibility = View.INVISIBLE
        }

        if (playerOptions?.showPlayPauseBtn == true) {
            playPauseButton.visibility = View.VISIBLE
        } else {
            playPauseButton.visibility = View.INVISIBLE
        }

        if (playerOptions?.showQualityControl == true) {
            if (playerOptions?.collapseInSettings?.contains("quality") == true) {
                qualityButton.visibility = View.GONE
            } else {
                qualityButton.visibility = View.VISIBLE
            }
        } else {
            qualityButton.visibility = View.GONE
        }

        // On TV, or with fullscreen disabled, both fullscreen buttons stay hidden. Otherwise the
        // button matching the current state is the one shown.
        if (playerOptions?.showFullScreen == true && !tvMode) {
            if (fullscreen) {
                enterFullscreenButton.visibility = View.GONE
                exitFullscreenButton.visibility = View.VISIBLE
            } else {
                enterFullscreenButton.visibility = View.VISIBLE
                exitFullscreenButton.visibility = View.GONE
            }
        } else {
            enterFullscreenButton.visibility = View.GONE
            exitFullscreenButton.visibility = View.GONE
        }

        // The locked icon and forced visibility apply only while the panel is locked. When
        // unlocked, the icon is set but visibility is left as it was.
        if (playerOptions?.enableLockControls == true && !tvMode) {
            val drawableRes: Int
            if (controlPanelHidden) {
                lockButton.visibility = View.VISIBLE
                drawableRes = DrawableIds.locked
            } else {
                drawableRes = DrawableIds.unlocked
            }
            lockButton.setImageDrawable(
                    ResourcesCompat.getDrawable(resources, drawableRes, null)
            )
        } else {
            lockButton.visibility = View.INVISIBLE
        }

        if (playerOptions?.enableSaveOffline == true) {
            if (playerOptions?.collapseInSettings?.contains("saveOffline") == true) {
                saveOfflineButton.visibility = View.GONE
            } else if (!tvMode) {
                saveOfflineButton.visibility = View.VISIBLE
            } else {
                saveOfflineButton.visibility = View.GONE
            }
        } else {
            saveOfflineButton.visibility = View.GONE
        }

        // Audio-only media swaps the time labels and chapter panel for the status panel and replay
        // button. updateTimeline then keeps the replay button's icon and remaining-time text
        // current.
        if (calvaRix!!.playerOption.isAudioOnly) {
            statusPanel.visibility = View.VISIBLE
            replayButton.visibility = View.VISIBLE
            overlayText.visibility = View.GONE
            positionLabel.visibility = View.GONE
            durationLabel.visibility = View.GONE
            timeSeparator.visibility = View.GONE
            chapterPanel.visibility = View.GONE
        } else if (playerOptions?.showTimeText == true) {
            statusPanel.visibility = View.GONE
            positionLabel.visibility = View.VISIBLE
            durationLabel.visibility = View.VISIBLE
            timeSeparator.visibility = View.VISIBLE
        } else {
            statusPanel.visibility = View.GONE
            positionLabel.visibility = View.GONE
            durationLabel.visibility = View.GONE
            timeSeparator.visibility = View.GONE
        }

        // Both skip directions take the same skipDuration. The !! requires the options and this
        // value to be non-null.
        seekForwardMs = playerOptions?.skipDuration!!
        seekBackMs = seekForwardMs

        val speedOptions = playerOptions?.playbackSpeedOptions
        // Markers are first set from the unfiltered chapters. They are set again below after clip
        // filtering, and that second call decides what the seekbar ends up showing.
        if (!calvaRix!!.playerOption.isAudioOnly) {
            val chapters = if (playerOptions?.showChapters == true && !option.chapters.isNullOrEmpty()) {
                option.chapters
            } else {
                null
            }
            seekbar.setMarkers(chapters, calvaRix!!.duration)
        }

        // limit chapters to the clip range
        val params = clipParams
        // For an autoplay clip starting before the video's end, the chapters are replaced on the
        // option itself with those inside the clip range. findChapterTitle, the chapters menu and
        // the markers below all see the filtered list afterwards.
        if (params != null && params.autoPlay) {
            val clipStart: Long = params.clipStartMs!!
            if (clipStart < option.duration!!) {
                option.chapters = PlayerUtils.filterTimedItems(
                        clipParams?.clipStartMs!!,
                        clipParams?.clipEndMs!!,
                        option.chapters
                )
            }
        }

        val markers = if (playerOptions?.showChapters == true && !option.chapters.isNullOrEmpty()) {
            option.chapters
        } else {
            null
        }
        seekbar.setMarkers(markers, calvaRix!!.duration)
        seekbar.setTimes(
                calvaRix!!.duration,
                clipParams?.clipStartMs!!,
                clipParams?.clipEndMs!!,
                clipParams?.autoPlay == true
        )

        // The !! requires speed options to be non-null. Both lists live in the companion object,
        // so replacing them here changes the speeds for every instance of this view.
        if (speedOptions!!.isNotEmpty()) {
            playbackSpeeds = ArrayList()
            playbackSpeedLabels = ArrayList()
            for (speed in speedOptions) {
                playbackSpeeds.add(speed.toFloat())
                // Speeds with a non-zero first decimal keep their fraction, and the rest print as
                // whole numbers. 1.25 gives (12.5).toInt() = 12, and 12 mod 10 = 2, so the label
                // is "1.25x". 2.0 gives 20 mod 10 = 0, so the label is "2x".
                val label: String = if ((speed * 10).toInt().mod(10) != 0) {
                    String.format("%sx", speed.toFloat())
                } else {
                    String.format("%sx", speed.toInt())
                }
                playbackSpeedLabels.add(label)
            }
        }

        // Both a non-empty preview URL and the showScrubbingPreview flag are required.
        scrubbingPreviewEnabled = !option.scrubbingPreviewUrl.isNullOrEmpty()
                && playerOptions?.showScrubbingPreview == true

        if (scrubbingPreviewEnabled) {
            val previewUrl = option.scrubbingPreviewUrl
            if (previewUrl != null) {
                // The preview player is rebuilt for this video's preview URL, and any earlier one
                // is released first.
                prepareScrubbingPreview(previewUrl, calvaRix!!.duration)
            }
        }

        // The settings button is only ever made visible here. An empty list leaves it at the GONE
        // state set by init or resetUi.
        val collapsed = playerOptions?.collapseInSettings
        if (collapsed != null && !collapsed.isEmpty()) {
            settingsButton.visibility = View.VISIBLE
        }

        // Latches caption search on, so that onTracksChanged can restore the settings entry later.
        if (playerOptions?.collapseInSettings?.contains("captionSearch") == true) {
            captionSearchEnabled = true
        }
    }

    /**
     * Gate for visibility writes driven by the player. Before a player option exists, every write
     * passes except the save-offline and fullscreen buttons on TV. Afterwards, a write to any
     * listed view is dropped when its option flag is not true. Hide requests are dropped too, so
     * such a view keeps whatever setPlayerOption gave it.
     */
    private fun setVisibilityGuarded(view: View, visibility: Int) {
        if (playerOption == null) {
            // Kotlin binds && tighter than ||, so this reads as: the view is none of these three
            // buttons, or the device is not a TV.
            if (view.id != saveOfflineButton.id && view.id != enterFullscreenButton.id &&
                    view.id != exitFullscreenButton.id || !tvMode) {
                view.visibility = visibility
            }
            return
        }

        if (playerOptions?.showSpeedControl == true || view.id != speedLabel.id) {
            if (playerOptions?.showFullScreen == true && !tvMode ||
                    view.id != enterFullscreenButton.id && view.id != exitFullscreenButton.id) {
                if (playerOptions?.showQualityControl != true && view.id == qualityButton.id)
                    return
                if (playerOptions?.showPlayPauseBtn != true && view.id == playPauseButton.id)
                    return
                if (playerOptions?.showCaptionsControl != true && view.id == captionsButton.id)
                    return
                if (playerOptions?.showForward != true && view.id == seekForwardButton.id)
                    return
                if (playerOptions?.showBackward != true && view.id == seekBackwardButton.id)
                    return
                if (playerOptions?.showProgressBar != true && view.id == seekbar.id)
                    return
                if (playerOptions?.enableCaptionSearch != true && view.id == captionSearchButton.id)
                    return
                if ((playerOptions?.enableSaveOffline != true || tvMode) && view.id == saveOfflineButton.id)
                    return
                if (playerOptions?.enableLockControls != true && view.id == lockButton.id)
                    return
                if (playerOptions?.showChapters != true && view.id == chaptersButton.id)
                    return
                view.visibility = visibility
            }
        }
    }

    /**
     * Seeks to the start and removes the end screen. The player's play-when-ready state is not
     * changed here.
     */
    private fun restartPlayback() {
        calvaRix!!.seekTo(0L)
        endScreen.visibility = View.GONE
    }

    /**
     * Builds a separate, silent ExoPlayer over a cached data source for the preview stream.
     * Buffering starts after 1000 ms with no upper limit, and playback may begin with zero
     * buffered, so seeks render frames quickly. playWhenReady is false, so the preview only shows
     * frames at the positions it is sought to.
     */
    private fun prepareScrubbingPlayer(previewUrl: String, startPosition: Long) {
        // the preview player of an earlier video is freed first
        releasePlayer()
        val factory = CacheFactory.create(context, context.cacheDir)
        val mediaItem = MediaItem.fromUri(previewUrl)
        val loadControl = DefaultLoadControl.Builder()
                .setBufferDurationsMs(1000, Int.MAX_VALUE, 0, 0)
                .build()
        val mediaSource = DefaultMediaSourceFactory(factory).createMediaSource(mediaItem)
        val player = ExoPlayer.Builder(context).setLoadControl(loadControl).build()

        val view = videoView
        if (view != null) {
            view.player = player
        }
        player.setMediaSource(mediaSource)
        player.setPlayWhenReady(false)
        player.seekTo(0, startPosition)
        player.addListener(playerEventListener)
        player.prepare()

        exoPlayer = player
    }

    /**
     * Closes any open menu through the shared menu listener.
     */
    fun dismissMenu() {
        menuListener.onDismiss()
    }

    /**
     * Marks the speed nearest to the player's current speed and sends menu type 1 with the speed
     * values. The !! requires a player.
     */
    fun showSpeedMenu() {
        val currentSpeed = calvaRix!!.playbackSpeed
        speedIndex = PlayerUtils.nearestIndex(playbackSpeeds.toFloatArray(), currentSpeed)
        menuListener.onSelected(
                1,
                speedIndex.toString(),
                playbackSpeeds.toMutableList()
        )
    }

    fun showSearchDialog() {
        showSearchDialogPanel()
    }

    /**
     * Passes the option's quality label style so the video option labels can be formatted.
     */
    fun showQualityMenu() {
        val label = playerOption?.playerConfig?.options?.qualityTrackLabel
        showTrackSelection(TYPE_VIDEO, label)
    }

    /**
     * Safe to call repeatedly, since it does nothing once the field is null. The event listener is
     * detached before release.
     */
    fun releasePlayer() {
        val player = exoPlayer
        if (player != null) {
            player.removeListener(playerEventListener)
            player.release()
        }
        exoPlayer = null
    }

    /**
     * While initializing, only the play button and panel are forced visible. After that, with an
     * option loaded and picture-in-picture off, a visible end screen on an inactive player keeps
     * the controls hidden. When the panel was hidden and no error shows, it is revealed, refreshed
     * and given focus. In every path that gets this far the hide timer restarts.
     */
    fun showControls() {
        if (isInitializing()) {
            playPauseButton.visibility = View.VISIBLE
            visibilityLiveData.value = View.VISIBLE
        }
        if (playerOption != null && !pictureInPicture) {
            if (endScreen.visibility == View.VISIBLE && !isPlayerActive()) {
                return
            }
            endScreen.visibility = View.GONE
            updateMediaRouteButton()
            if (!isControlsVisible() && errorPanel.visibility == View.GONE) {
                visibilityLiveData.value = View.VISIBLE
                refreshControls()
                if (!focusSeekbarNext) {
                    playPauseButton.requestFocus()
                } else {
                    seekbar.requestFocus()
                    focusSeekbarNext = false
                }
            }
            scheduleHide()
        }
    }

    /**
     * Puts the view in its pre-load state. Every panel is invisible except the play button, shown
     * with the play icon. A tap on it then goes to the listener instead of the player, because
     * initializing is true.
     */
    fun initialize(initializationRequestListener: InitializationRequestListener) {
        this.initializationRequestListener = initializationRequestListener
        removeCallbacks(hideRunnable)
        playPauseButton.setImageDrawable(
                ResourcesCompat.getDrawable(resources, DrawableIds.play, null)
        )
        topBar.visibility = View.INVISIBLE
        controlRow.visibility = View.INVISIBLE
        sideBar.visibility = View.INVISIBLE
        castContainer?.visibility = View.INVISIBLE
        previewFrame.visibility = View.INVISIBLE
        seekChapterLabel.visibility = View.INVISIBLE
        seekTimeLabel.visibility = View.INVISIBLE
        seekbar.visibility = View.INVISIBLE
        bottomBar.visibility = View.INVISIBLE
        chapterPanel.visibility = View.INVISIBLE
        seekBackwardButton.visibility = View.INVISIBLE
        seekForwardButton.visibility = View.INVISIBLE
        loadingIndicator.visibility = View.INVISIBLE
        endScreen.visibility = View.GONE
        initializing = true
        showControls()
    }

    /**
     * Receives the selected tracks from PlayerListener. When caption search was latched on, its
     * settings entry is re-added at the front while a caption track is selected, and removed when
     * none is.
     */
    fun onTracksChanged(trackList: Array<MediaTrack>?) {
        val hasCaptionTrack = trackList != null && trackList.any { it.type == TYPE_CAPTIONS }

        if (hasCaptionTrack && captionSearchEnabled &&
                playerOptions?.collapseInSettings?.contains("captionSearch") == false) {
            playerOptions?.collapseInSettings?.add(0, "captionSearch")
        } else if (!hasCaptionTrack) {
            playerOptions?.collapseInSettings?.remove("captionSearch")
        }

        if (playerOptions?.enableCaptionSearch == true) {
            val collapseItems = playerOptions?.collapseInSettings
            if (collapseItems != null && !collapseItems.contains("captionSearch") && hasCaptionTrack) {
                // When search is enabled and not collapsed, a probe search with a fixed query
                // decides the button. Any successful load, even an empty one, shows it, and a
                // caption error hides it.
                calvaRix?.searchCaptions("query", object : CaptionListener {
                    override fun onCaptionsLoaded(searchResults: List<Cue>) {
                        setVisibilityGuarded(captionSearchButton, View.VISIBLE)
                    }

                    override fun onCaptionError(error: CaptionListener.CaptionError) {
                        setVisibilityGuarded(captionSearchButton, View.GONE)
                    }
                })
                return
            }
        }
        setVisibilityGuarded(captionSearchButton, View.GONE)
    }

    /**
     * Ignored while initializing. show=true reveals only the bottom bar, with the other panels
     * invisible, and restarts the hide timer.
     */
    fun setControlsVisible(show: Boolean) {
        if (isInitializing()) return

        if (show) {
            visibilityLiveData.value = View.VISIBLE
            controlsContainer.visibility = View.VISIBLE
            centerControls.visibility = View.INVISIBLE
            topBar.visibility = View.INVISIBLE
            controlRow.visibility = View.INVISIBLE
            sideBar.visibility = View.INVISIBLE
            bottomBar.visibility = View.VISIBLE
            replayButton.visibility = View.INVISIBLE
            scheduleHide()
            return
        }

        val player = calvaRix
        // show=false while playing hides the panel at once. It then restores the panels to VISIBLE
        // so that the next showControls presents the full layout.
        if (player != null && player.isPlaying()) {
            hideRunnable.run()
            topBar.visibility = View.VISIBLE
            centerControls.visibility = View.VISIBLE
            controlRow.visibility = View.VISIBLE
            sideBar.visibility = View.VISIBLE

            if (calvaRix!!.playerOption.isAudioOnly) {
                statusPanel.visibility = View.VISIBLE
                replayButton.visibility = View.VISIBLE
                bottomBar.visibility = View.GONE
                return
            }
            statusPanel.visibility = View.GONE
            bottomBar.visibility = View.VISIBLE
            return
        }

        // show=false while paused restores the full layout, audio or video variant, and shows the
        // panel.
        topBar.visibility = View.VISIBLE
        centerControls.visibility = View.VISIBLE
        controlRow.visibility = View.VISIBLE
        sideBar.visibility = View.VISIBLE

        if (calvaRix!!.playerOption.isAudioOnly) {
            statusPanel.visibility = View.VISIBLE
            replayButton.visibility = View.VISIBLE
            bottomBar.visibility = View.GONE
        } else {
            statusPanel.visibility = View.GONE
            bottomBar.visibility = View.VISIBLE
        }
        showControls()
    }

    /**
     * Only window 0 is read, because the loop breaks after its first pass. windowOffset is
     * therefore 0, the position label shows the player's current position, and totalDurationMs is
     * the first window's duration in ms.
     */
    fun updateTimeline() {
        windowDurationSum = 0L

        val timeline = calvaRix!!.timeline
        val windowIndex = 0
        var window = androidx.media3.common.Timeline.Window()
        var index = windowIndex

        while (true) {
            if (index == windowIndex) {
                windowOffset = Util.usToMs(windowDurationSum)
            }
            window = timeline.getWindow(index)
            windowDurationSum += window.durationUs
            if (index == windowIndex) break
            index++
        }

        windowStartTime = windowOffset + calvaRix!!.currentPosition
        windowEndTime = windowOffset + calvaRix!!.bufferedPosition
        totalDurationMs = Util.usToMs(windowDurationSum)

        // For audio-only media the replay button reflects the remaining time. Within 5 s of the
        // end it gets the at-edge icon and no overlay text. Otherwise it shows a minus sign with
        // the remaining time; for example, duration 180000 and position 60000 display "-" followed
        // by 120000 formatted as playback time.
        if (calvaRix!!.playerOption.isAudioOnly) {
            val distance = window.durationMs - windowStartTime

            if (abs(distance) < 5000L) {
                replayButton.setCompoundDrawablesWithIntrinsicBounds(DrawableIds.replayAtEdge, 0, 0, 0)
                overlayText.visibility = View.GONE
            } else {
                replayButton.setCompoundDrawablesWithIntrinsicBounds(DrawableIds.replayBehind, 0, 0, 0)
                overlayText.text = String.format("-%s", PlayerUtils.formatPlaybackTime(abs(distance).toInt()))
                overlayText.visibility = View.VISIBLE
            }
        }

        durationLabel.text = PlayerUtils.formatPlaybackTime(totalDurationMs.toInt())
        positionLabel.text = PlayerUtils.formatPlaybackTime(windowStartTime.toInt())
    }

    /**
     * Callback from the orientation helper. Only debuggable builds with a non-opaque primary color
     * get the toast, and the orientation helper is then stopped for as long as the view stays
     * attached.
     */
    override fun onPrimaryColorMissing() {
        if (!hasOpaquePrimaryColor() && Logger.isDebuggable(context)) {
            val message = PlayerUtils.getLocalizedString(
                    context,
                    "VDO_PRIMARY_COLOR_MSG_SHORT",
                    StringIds.primaryColorMessageShort
            )
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            detachOrientationHelper()
        }
    }

    fun dismissSearchDialog() {
        searchDialog?.dismiss()
        searchDialog = null
    }

    fun isControlsVisible(): Boolean = visibilityLiveData.value == View.VISIBLE

    /**
     * An index past the end of the speed list falls back to normal speed, 1f.
     */
    fun getPlaybackSpeedAt(index: Int): Float {
        return if (playbackSpeeds.size > index) playbackSpeeds[index] else 1f
    }

    fun isErrorPanelShown(): Boolean = errorPanel.visibility == View.VISIBLE

    /**
     * Only acts when the panel is visible, and also cancels the pending auto-hide.
     */
    fun hideControls() {
        if (isControlsVisible()) {
            visibilityLiveData.value = View.GONE
            removeCallbacks(hideRunnable)
        }
    }

    fun isControlPanelHidden(): Boolean = controlPanelHidden

    fun isInitializing(): Boolean = initializing

    fun isVideoLoaded(): Boolean = videoLoaded

    fun setFullscreenActionListener(listener: FullscreenActionListener?) {
        fullscreenActionListener = listener
    }

    open fun setVdoParamsGenerator(vdoParamsGenerator: VdoParamsGenerator?) {}

    /**
     * Unlocking resyncs the spinner with the buffering state, since setProgressVisible ignored calls
     * while locked.
     */
    fun setLocked(locked: Boolean) {
        controlsLocked = locked
        val state = calvaRix?.playerState ?: Player.STATE_IDLE
        if (!locked) {
            setProgressVisible(state == Player.STATE_BUFFERING)
        }
    }

    fun showCaptionsMenu() {
        val label = playerOption?.playerConfig?.options?.qualityTrackLabel
        showTrackSelection(TYPE_CAPTIONS, label)
    }

    fun showChaptersMenu() {
        val chapters = playerOption?.chapters
        if (chapters != null) {
            // Menu type 2; no row is marked.
            menuListener.onSelected(2, null, chapters)
        }
    }

    /**
     * Reads the cutout's safe insets on API 28 and later; older versions leave all four at zero.
     * They are stored for fullscreenObserver and applied at once. Exceptions are logged rather
     * than thrown, and the insets from super are returned in every case.
     */
    override fun onApplyWindowInsets(insets: WindowInsets?): WindowInsets {
        val result = super.onApplyWindowInsets(insets)
        val cutoutInsets = IntArray(4)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val displayCutout = result.displayCutout
                if (displayCutout != null) {
                    cutoutInsets[0] = displayCutout.safeInsetLeft
                    cutoutInsets[1] = displayCutout.safeInsetTop
                    cutoutInsets[2] = displayCutout.safeInsetRight
                    cutoutInsets[3] = displayCutout.safeInsetBottom
                }
            }
            insetsLiveData.value = cutoutInsets
            applyInsets(cutoutInsets)
        } catch (e: NoSuchMethodError) {
            Logger.error("CalvaRixControlView", Log.getStackTraceString(e))
        } catch (e: Exception) {
            Logger.error("CalvaRixControlView", Log.getStackTraceString(e))
        }
        return result
    }

    /**
     * Each attach starts a fresh handler thread and creates new listener instances. All control
     * clicks, seekbar tracking and global focus changes are routed to the one ControlsListener.
     * The player listener is registered when a player is already set.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attached = true
        val thread = HandlerThread("CalvaRixControlView")
        handlerThread = thread
        thread.start()
        backgroundHandler = Handler(handlerThread!!.looper)

        controlsListener = ControlsListener()
        playerListener = PlayerListener()

        playPauseButton.setOnClickListener(controlsListener)
        seekForwardButton.setOnClickListener(controlsListener)
        seekBackwardButton.setOnClickListener(controlsListener)
        seekbar.setSeekBarChangeListener(controlsListener)
        speedLabel.setOnClickListener(controlsListener)
        captionsButton.setOnClickListener(controlsListener)
        qualityButton.setOnClickListener(controlsListener)
        enterFullscreenButton.setOnClickListener(controlsListener)
        exitFullscreenButton.setOnClickListener(controlsListener)
        captionSearchButton.setOnClickListener(controlsListener)
        settingsButton.setOnClickListener(controlsListener)
        chaptersButton.setOnClickListener(controlsListener)
        retryButton.setOnClickListener(controlsListener)
        errorLabel.setOnClickListener(controlsListener)
        lockButton.setOnClickListener(controlsListener)
        restartButton.setOnClickListener(controlsListener)
        chapterPanel.setOnClickListener(controlsListener)
        replayButton.setOnClickListener(controlsListener)
        setOnClickListener(controlsListener)
        viewTreeObserver.addOnGlobalFocusChangeListener(controlsListener)

        observeFullscreen()
        observeVisibility()

        calvaRix?.addPlaybackEventListener(playerListener)

        // The orientation helper runs only while attached. The fullscreen buttons are synced here
        // because updateFullscreenButtons skips updates while detached.
        attachOrientationHelper()
        updateFullscreenButtons()
    }

    /**
     * Undoes the attach work: clears click, seekbar and focus listeners, removes both LiveData
     * observers and the player listener, and stops the orientation helper. It also cancels the
     * auto-hide, quits the handler thread and drops the listener instances.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        playPauseButton.setOnClickListener(null)
        seekForwardButton.setOnClickListener(null)
        seekBackwardButton.setOnClickListener(null)
        seekbar.setSeekBarChangeListener(null)
        speedLabel.setOnClickListener(null)
        captionsButton.setOnClickListener(null)
        qualityButton.setOnClickListener(null)
        enterFullscreenButton.setOnClickListener(null)
        exitFullscreenButton.setOnClickListener(null)
        captionSearchButton.setOnClickListener(null)
        settingsButton.setOnClickListener(null)
        chaptersButton.setOnClickListener(null)
        retryButton.setOnClickListener(null)
        errorLabel.setOnClickListener(null)
        lockButton.setOnClickListener(null)
        restartButton.setOnClickListener(null)
        chapterPanel.setOnClickListener(null)
        setOnClickListener(null)
        viewTreeObserver.removeOnGlobalFocusChangeListener(controlsListener)
        unobserveFullscreen()
        unobserveVisibility()
        calvaRix?.removePlaybackEventListener(playerListener)

        detachOrientationHelper()
        attached = false
        removeCallbacks(hideRunnable)
        handlerThread?.quit()
        handlerThread = null
        backgroundHandler?.removeCallbacksAndMessages(null)
        backgroundHandler = null
        controlsListener = null
        playerListener = null
    }

    /**
     * Keys are handled here only while the controls are hidden. Centre, Enter and Space toggle
     * playback through a play-button click and then show the controls. D-pad arrows show the
     * controls with the seekbar focused. The event always goes on to super, so focus movement
     * still happens.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (!isControlsVisible()) {
            if (arrayOf(
                            KeyEvent.KEYCODE_DPAD_CENTER,
                            KeyEvent.KEYCODE_ENTER,
                            KeyEvent.KEYCODE_SPACE
                    ).contains(keyCode)
            ) {
                playPauseButton.performClick()
                showControls()
            }

            if (arrayOf(
                            KeyEvent.KEYCODE_DPAD_LEFT,
                            KeyEvent.KEYCODE_DPAD_RIGHT,
                            KeyEvent.KEYCODE_DPAD_UP,
                            KeyEvent.KEYCODE_DPAD_DOWN
                    ).contains(keyCode)
            ) {
                focusSeekbarNext = true
                showControls()
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Returns early only when casting is explicitly disabled; a missing options object does not
     * stop it. The container stays hidden for media saved offline.
     */
    fun setCastVisibility(visible: Boolean) {
        if (playerOptions?.enableChromecast == false) return

        val container = castContainer ?: return
        if (visible && !savedOffline) {
            container.visibility = View.VISIBLE
        } else {
            container.visibility = View.GONE
        }
    }

    fun setControllerVisibilityListener(listener: ControllerVisibilityListener?) {
        controllerVisibilityListener = listener
    }

    fun setDisplayCutoutMode(mode: Int) {
        displayCutoutMode = mode
    }

    fun setFullscreenState(isFullscreen: Boolean) {
        fullscreen = isFullscreen
        fullscreenLiveData.value = isFullscreen
        updateFullscreenButtons()
    }

    /**
     * Stores the availability value for updateMediaRouteButton and applies it at once. A value of
     * 1 hides the button and any other value asks to show it, still through setVisibilityGuarded.
     */
    fun setMRButtonIfDeviceInNetwork(value: Int) {
        routeAvailability = value
        val button = mediaRouteButton
        if (button != null) {
            setVisibilityGuarded(button, if (value == 1) View.GONE else View.VISIBLE)
        }
    }

    /**
     * Keeps sessionHandler equal to the latest session in the LiveData, which is where
     * setCurrentStep sends step names.
     */
    fun setMutableSessionHandler(sessionHandlerMutableLiveData: MutableLiveData<AnalyticsSession>) {
        mutableSessionHandler = sessionHandlerMutableLiveData
        mutableSessionHandler.observeForever { session ->
            sessionHandler = session
        }
    }

    fun setPictureInPictureMode(enabled: Boolean) {
        pictureInPicture = enabled
    }

    fun setPipRequestListener(pipRequestListener: PipRequestListener) {
        this.pipRequestListener = pipRequestListener
    }

    /**
     * Passing the same instance again does nothing. Otherwise the listener moves from the old
     * player to the new one, and the play icon and spinner sync to the new player's state.
     */
    fun setPlayer(calvaRix: CalvaRix) {
        val currentPlayer = this.calvaRix
        if (currentPlayer === calvaRix) {
            return
        }
        currentPlayer?.removePlaybackEventListener(playerListener)

        this.calvaRix = calvaRix
        calvaRix.addPlaybackEventListener(playerListener)

        if (this.calvaRix != null) {
            updatePlayPauseIcon()
            setProgressVisible(this.calvaRix!!.playerState == Player.STATE_BUFFERING)
        }
    }

    fun setSavedOffline(savedOffline: Boolean) {
        this.savedOffline = savedOffline
    }

    fun setSeekbarProgress(progress: Int) {
        seekbar.progress = progress
        seekbarProgress = progress
    }

    fun setShowClearStorageOption(show: Boolean) {
        showClearStorageOption = show
    }

    fun setVideoLoaded(loaded: Boolean) {
        videoLoaded = loaded
    }

    /**
     * Translates CalvaRix playback events into control updates. It is registered only while
     * attached or through setPlayer.
     */
    private inner class PlayerListener : CalvaRix.PlaybackEventListener {

        /**
         * Gathers media ids from completed downloads and from all downloads, skipping ids the
         * database marks as deleted. If any remain, the clear-storage entry is offered in
         * settings. Duplicate ids do not matter, since only emptiness is checked.
         */
        private fun businessRefreshClearState() {
            DownloadManager.getInstance(context).getCompletedDownloads(DownloadManager.SelectionBuilder()) { statusList ->
                DownloadManager.getInstance(context).getAllDownloads(DownloadManager.SelectionBuilder()) { statusList1 ->
                    val ignoredIds = DbAdapter.getInstance(context).getDeletedMediaIds()
                    val mediaIds = ArrayList<String>()
                    for (status in statusList.filterIsInstance<app.download.DownloadStatus>()) {
                        if (!ignoredIds.contains(status.descriptor.descriptor)) {
                            mediaIds.add(status.descriptor.descriptor)
                        }
                    }
                    for (status in statusList1.filterIsInstance<app.download.DownloadStatus>()) {
                        if (!ignoredIds.contains(status.descriptor.descriptor)) {
                            mediaIds.add(status.descriptor.descriptor)
                        }
                    }
                    setShowClearStorageOption(!mediaIds.isEmpty())
                }
            }
        }

        /**
         * With replay-at-end enabled, the end screen covers the controls and focus goes to its
         * restart button. showControls keeps the controls hidden while the end screen is up and
         * the player is inactive.
         */
        override fun onMediaEnded(vdoParams: VdoInitParams?) {
            if (playerOptions?.showReplayAtEnd == true) {
                endScreen.visibility = View.VISIBLE
                hideControls()
                restartButton.requestFocus()
            }
        }

        /**
         * The timeline labels update on every tick. The seekbar and chapter panel update only when
         * the user is not dragging and the controls are not locked. Positions are treated as
         * milliseconds cast to Int.
         */
        override fun onProgress(positionMs: Long) {
            updateTimeline()
            if (!isSeeking && !controlsLocked) {
                seekbar.progress = positionMs.toInt()
                seekbarProgress = positionMs.toInt()

                if (calvaRix!!.playerOption.isAudioOnly) return

                val chapterTitle = findChapterTitle(positionMs)
                if (chapterTitle != null && playerOptions?.showChapters == true) {
                    chapterTitleLabel.text = chapterTitle
                    chapterTitleLabel.visibility = View.VISIBLE
                    chapterPanel.visibility = View.VISIBLE
                } else {
                    chapterPanel.visibility = View.GONE
                    chapterTitleLabel.visibility = View.GONE
                }
            }
        }

        override fun onPlayerOptionReady(option: PlayerOption?) {}

        /**
         * Secondary progress shows the buffered position, frozen while the user drags.
         */
        override fun onBufferUpdate(positionMs: Long) {
            if (!isSeeking) {
                seekbar.secondaryProgress = positionMs.toInt()
            }
        }

        override fun onTimelineChanged(timeline: Timeline?, reason: Int) {
            updateTimeline()
        }

        /**
         * clipParams must be set before setPlayerOption, which reads the clip fields with !!.
         * Clearing initializing lets showControls and the click handler behave normally. The
         * seekbar max ends as the player's duration. The panels hidden by initialize() are
         * revealed before the final showControls.
         */
        override fun onLoaded(vdoParams: VdoInitParams?) {
            clipParams = vdoParams
            initializing = false
            setPlayerOption(calvaRix!!.playerOption)
            businessRefreshClearState()
            updateTimeline()
            seekbar.max = totalDurationMs.toInt()
            durationLabel.text = PlayerUtils.formatPlaybackTime(calvaRix!!.duration.toInt())
            seekbar.max = calvaRix!!.duration.toInt()
            updateCaptionsButton()
            updateChaptersButton()
            updateQualityButton()
            updateSpeedLabel()
            showMainPanels()
            showControls()
        }

        /**
         * A new load clears the failed params and any error, resets the progress and track UI, and
         * shows the spinner until buffering ends.
         */
        override fun onLoading(vdoParams: VdoInitParams?) {
            initializing = false
            currentParams = null
            showError(null)
            resetUi()
            setProgressVisible(true)
        }

        /**
         * Remembers the failed params so retryLoad can act. Codes 2013 and 2018 are marked fatal,
         * which blocks retry.
         */
        override fun onError(vdoParams: VdoInitParams, errorDescription: PlayerError) {
            currentParams = vdoParams
            hasFatalError = fatalErrorCodes.contains(errorDescription.code)
            showError(errorDescription)
        }

        override fun onPlaybackSpeedChanged(speed: Float) {
            updateSpeedLabel()
        }

        /**
         * Only the selected tracks are passed on; the available tracks are ignored here.
         */
        override fun onTracksChanged(available: Array<MediaTrack>?, selected: Array<MediaTrack>?) {
            onTracksChanged(selected)
        }

        /**
         * Same handling as onError, for load failures.
         */
        override fun onLoadError(vdoParams: VdoInitParams, errorDescription: PlayerError) {
            currentParams = vdoParams
            hasFatalError = fatalErrorCodes.contains(errorDescription.code)
            showError(errorDescription)
        }

        /**
         * The spinner follows the buffering state. Queued seeks are applied when the player is ready.
         */
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            // The spinner shows only in STATE_BUFFERING. STATE_READY means the previous seek has
            // finished, so any coalesced skip distance is applied then.
            updatePlayPauseIcon()
            setProgressVisible(playbackState == Player.STATE_BUFFERING)
            if (playbackState == Player.STATE_READY) {
                applyPendingSeek()
            }
        }
    }

    /**
     * Menu row for one track together with the bitrate and duration used to label it. It is
     * Parcelable so the list can be passed to the menu listener, and toString supplies the text
     * each row shows.
     */
    open class TrackOption(
            val track: MediaTrack?,
            private val bitrate: Int,
            private val durationMs: Long
    ) : Parcelable {

        /**
         * Fields are read in the order writeToParcel writes them: track, bitrate, duration.
         */
        constructor(parcel: Parcel) : this(
                parcel.readParcelable(MediaTrack::class.java.classLoader, MediaTrack::class.java),
                parcel.readInt(),
                parcel.readLong()
        )

        override fun describeContents(): Int {
            return 0
        }

        /**
         * The turn-off and Auto sentinels are matched by identity and use catalog strings, with
         * English fallbacks when no catalog instance exists. Video tracks are formatted with
         * bitrate and duration. Caption tracks use their label, and any other track falls back to
         * its toString. A null track throws at the !!.
         */
        override fun toString(): String {
            val instance = ErrorMessageCatalog.getInstance()
            val current = track
            val text: String?
            if (current === MediaTrack.TURN_OFF_CAPTIONS) {
                text = if (instance != null) {
                    instance.getString("TURN_OFF_CAPTIONS", "Turn off Captions")
                } else {
                    "Turn off Captions"
                }
            } else if (current === MediaTrack.AUTO_TRACK) {
                text = if (instance != null) {
                    instance.getString("AUTO", "Auto")
                } else {
                    "Auto"
                }
            } else {
                if (current!!.type == TYPE_VIDEO) {
                    return PlayerUtils.formatTrackLabel(track, bitrate, durationMs)
                }
                val label = if (current.type == TYPE_CAPTIONS) current.label else null
                return label ?: current.toString()
            }
            return text!!
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeParcelable(track, 0)
            dest.writeInt(bitrate)
            dest.writeLong(durationMs)
        }

        /**
         * Android finds Parcelable creators through the static CREATOR field, which this named
         * companion provides.
         */
        companion object CREATOR : Parcelable.Creator<TrackOption> {
            override fun newArray(size: Int): Array<TrackOption?> {
                return arrayOfNulls(size)
            }

            override fun createFromParcel(parcel: Parcel): TrackOption {
                return TrackOption(parcel)
            }
        }
    }

    /**
     * Single handler for all control clicks, seekbar tracking and global focus changes. It is
     * created on attach and dropped on detach.
     */
    private inner class ControlsListener : CustomAppCompatSeekbar.SeekTrackingListener, View.OnClickListener,
            ViewTreeObserver.OnGlobalFocusChangeListener {

        /**
         * When the seekbar loses focus mid-drag, dragging ends. If nothing is playing, the bar
         * returns to the last known position, since no progress tick would move it back.
         */
        override fun onFocusLost() {
            isSeeking = false
            if (!isPlayingAction()) {
                seekbar.progress = seekbarProgress
            }
            hideSeekPreview()
            scheduleHide()
        }

        /**
         * The auto-hide is cancelled so the controls stay up for the whole drag.
         */
        override fun onTrackingStarted(seekBar: CustomAppCompatSeekbar, progress: Int) {
            isSeeking = true
            showSeekPreview()
            removeCallbacks(hideRunnable)
        }

        /**
         * Only the release position seeks the main player. During the drag only the preview player
         * is sought.
         */
        override fun onTrackingStopped(seekBar: CustomAppCompatSeekbar, progress: Int) {
            isSeeking = false
            if (calvaRix != null) {
                calvaRix!!.seekTo(progress.toLong())
            }
            hideSeekPreview()
            scheduleHide()
        }

        /**
         * Only user drags move the preview and labels. The chapter label shows the chapter under
         * the thumb on non-audio media when chapters are enabled.
         */
        override fun onProgress(seekBar: CustomAppCompatSeekbar, progress: Int, fromUser: Boolean) {
            if (fromUser) {
                onSeekPreview(progress)
                val chapterTitle = findChapterTitle(progress.toLong())
                if (chapterTitle != null) {
                    if (playerOptions?.showChapters == true) {
                        if (!calvaRix!!.playerOption.isAudioOnly) {
                            seekChapterLabel.text = chapterTitle
                            seekChapterLabel.visibility = View.VISIBLE
                        } else {
                            seekChapterLabel.visibility = View.GONE
                        }
                    } else {
                        seekChapterLabel.visibility = View.GONE
                    }
                } else {
                    seekChapterLabel.visibility = View.GONE
                }
            }
        }

        /**
         * A play tap during initialization starts loading instead of playback. Otherwise, with a
         * player set, each view gets its action. Play/pause flips playWhenReady and returns early,
         * without a hide timer, when the player is not playing afterwards. Menu buttons return
         * early, leaving the menu listener to handle them. Most other paths end in scheduleHide,
         * which restarts the hide delay.
         */
        override fun onClick(v: View) {
            if (v == playPauseButton && isInitializing()) {
                initializationRequestListener?.onInitializationRequested()
                initializing = false
                return
            }
            if (calvaRix != null) {
                if (v == seekBackwardButton) {
                    seekBackwardButton.startAnimation(backwardAnimation)
                    seekBackward()
                } else if (v == playPauseButton) {
                    // A tap while the player still reports playing in the ended state rewinds to
                    // the start before toggling.
                    if (calvaRix!!.isPlaying() && calvaRix!!.playerState == Player.STATE_ENDED) {
                        calvaRix!!.seekTo(0L)
                    }
                    calvaRix!!.setPlayWhenReady(!calvaRix!!.isPlaying())
                    if (!calvaRix!!.isPlaying()) {
                        removeCallbacks(hideRunnable)
                        return
                    }
                } else if (v == seekForwardButton) {
                    seekForwardButton.startAnimation(forwardAnimation)
                    seekForward()
                } else {
                    if (v == speedLabel) {
                        showSpeedMenu()
                        return
                    }
                    if (v == captionsButton) {
                        showCaptionsMenu()
                        return
                    }
                    if (v == qualityButton) {
                        showQualityMenu()
                        return
                    }
                    if (v != enterFullscreenButton && v != exitFullscreenButton) {
                        if (v != retryButton && v != errorLabel) {
                            // A tap on the view itself toggles the panel. It does nothing while
                            // initializing or while an error shows. When visible, it hides only if
                            // the options hide controls on pause or playback is running.
                            if (v == this@BaseCalvaRixControlView) {
                                if (isInitializing()) return
                                if (errorPanel.visibility == View.VISIBLE) return
                                if (isControlsVisible()) {
                                    if (playerOptions?.hideControlsOnPause == true || isPlayingAction()) {
                                        hideControls()
                                    }
                                    return
                                }
                                showControls()
                                return
                            }
                            if (v == captionSearchButton) {
                                showSearchDialogPanel()
                            } else if (v == lockButton) {
                                if (controlPanelHidden) {
                                    unlockControls()
                                } else {
                                    lockControls()
                                }
                            } else if (v == restartButton) {
                                restartPlayback()
                            } else if (v == replayButton) {
                                // Seeks to the player's duration.
                                calvaRix?.let { it.seekTo(it.duration) }
                            } else {
                                if (v == settingsButton) {
                                    settingsButton.startAnimation(forwardAnimation)
                                    // The settings list is edited in place before it is sent. The
                                    // clear-storage entry follows showClearStorageOption, feedback
                                    // is dropped for offline media, and saveOffline is dropped on
                                    // TV. Menu type 4 is then sent with an empty selection.
                                    val collapseInSettings = playerOptions?.collapseInSettings
                                    if (collapseInSettings != null) {
                                        if (!showClearStorageOption) {
                                            collapseInSettings.remove("clearOfflineVideos")
                                        } else if (!collapseInSettings.contains("clearOfflineVideos")) {
                                            collapseInSettings.add("clearOfflineVideos")
                                        }
                                        if (savedOffline) {
                                            collapseInSettings.remove("feedback")
                                        }
                                        if (tvMode) {
                                            collapseInSettings.remove("saveOffline")
                                        }
                                        menuListener.onSelected(4, "", collapseInSettings)
                                    }
                                    return
                                }
                                if (v == chaptersButton || v == chapterPanel) {
                                    showChaptersMenu()
                                    return
                                }
                            }
                        } else {
                            retryLoad()
                        }
                    } else {
                        hideSeekPreview()
                        toggleFullscreen()
                    }
                }
            }
            scheduleHide()
        }

        /**
         * Focus moving to any control other than this view restarts the hide timer, so remote
         * navigation keeps the panel up.
         */
        override fun onGlobalFocusChanged(oldFocus: View?, newFocus: View?) {
            if (newFocus != null && newFocus != this@BaseCalvaRixControlView) {
                scheduleHide()
            }
        }
    }

    companion object {
        /**
         * Values compared against MediaTrack.type to sort tracks into audio, video and captions.
         */
        private const val TYPE_AUDIO = 1
        private const val TYPE_VIDEO = 2
        private const val TYPE_CAPTIONS = 3
        /**
         * Shared by all instances, with defaults from 0.5x to 2x. setPlayerOption replaces both
         * lists together, keeping labels aligned with speeds by index.
         */
        private var playbackSpeeds: MutableList<Float> = mutableListOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 1.75f, 2.0f)
        private var playbackSpeedLabels: MutableList<String> = mutableListOf("0.5x", "0.75x", "1x", "1.25x", "1.5x", "1.75x", "2x")
        /**
         * Errors with these codes mark the load fatal, so retryLoad refuses to replay.
         */
        private val fatalErrorCodes = listOf(2013, 2018)
    }
}
