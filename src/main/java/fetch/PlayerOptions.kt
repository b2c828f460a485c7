/*
 * Groups a player's settings into one value: flags that show or hide controls, behaviour toggles,
 * a skip duration, flags that keep choices across a session, two lists and a nested quality label
 * setting.
 */
package fetch

/**
 * Each scalar field is nullable, so a caller can pass null in place of its default. The two lists
 * default to empty and are never null. copy() shares the same list instances. skipDuration
 * defaults to 10000.
 */
data class PlayerOptions (
    val primaryColor:String?  = "",
    val showTimeText:Boolean? = true,
    val showPlayPauseBtn:Boolean? = true,
    val showProgressBar:Boolean? = true,
    val showSpeedControl:Boolean? = true,
    val showQualityControl:Boolean? = true,
    val showCaptionsControl:Boolean? = true,
    val enableCaptionSearch:Boolean? = true,
    val showFullScreen:Boolean? = true,
    val showVolume:Boolean? = true,
    val showForward:Boolean? = true,
    val showBackward:Boolean? = true,

    val hideControlsOnPause:Boolean? = false,
    val enableLockControls:Boolean? = true,
    val enableDoubleTapSkip:Boolean? = true,
    val enableAutoResume:Boolean? = true,
    val confirmBeforeAutoResume:Boolean? = true,
    val enableSaveOffline:Boolean? = false,
    val skipDuration:Int? = 10000,
    val showReplayAtEnd:Boolean? = true,
    val showScrubbingPreview:Boolean? = false,
    val showChapters:Boolean? = true,
    val enablePip:Boolean? = false,
    val enableChromecast:Boolean? = false,

    val conserveQualityAcrossSession:Boolean? = false,
    val conserveSpeedAcrossSession:Boolean? = false,
    val conserveSelectedCaptionLanguage:Boolean? = false,

    val collapseInSettings:ArrayList<String> = ArrayList(),
    val playbackSpeedOptions:ArrayList<Double> = ArrayList(),

    val qualityTrackLabel: QualityTrackLabel = QualityTrackLabel()

)
