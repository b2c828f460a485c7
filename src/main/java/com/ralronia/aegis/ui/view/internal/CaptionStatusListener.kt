/*
 * Reacts to caption loading results. On success it hides the status text and hands the cues to the
 * timestamp adapter. On failure it shows that text with a localized message chosen by error kind,
 * using the player view's context for the lookup.
 */
package com.ralronia.aegis.ui.view.internal

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import captions.CaptionListener
import captions.Cue
import captions.CaptionListener.CaptionError
import app.crash.StringIds
import vdo.player.util.PlayerUtils

internal class CaptionStatusListener(
    private val captionText : AppCompatTextView,
    private val timestampAdapter: TimestampAdapter,
    private val exoPlayerView : BaseCalvaRixControlView) : CaptionListener {


    override fun onCaptionsLoaded(captions: MutableList<Cue>?) {
        captionText.visibility = View.GONE
        // The cue list may be null and is passed on exactly as received.
        timestampAdapter.setItems(captions)
    }

    override fun onCaptionError(captionError: CaptionError?) {
        captionText.visibility = View.VISIBLE
        // Each known error pairs a key with a string id for PlayerUtils.getLocalizedString; a null
        // or unlisted error leaves the text visible but empty.
        captionText.text = when(captionError){
            CaptionError.NETWORK_ERROR ->{
                exoPlayerView.run {  PlayerUtils.getLocalizedString(context, "NETWORK_ERROR", StringIds.captionNetworkError)}
            }
            CaptionError.INVALID_FILE_URL->{
                exoPlayerView.run {  PlayerUtils.getLocalizedString(context, "INVALID_FILE_URL", StringIds.captionInvalidFileUrl)}
            }
            CaptionError.CAPTION_NOT_SELECTED ->{
                exoPlayerView.run {  PlayerUtils.getLocalizedString(context, "CAPTION_NOT_SELECTED", StringIds.captionNotSelected)}
            }
            CaptionError.UNABLE_TO_PARSE_CAPTION_FILE ->{
                exoPlayerView.run {  PlayerUtils.getLocalizedString(context, "UNABLE_TO_PARSE_CAPTION_FILE", StringIds.captionParseError)}
            }else -> ""
        }


    }
}
