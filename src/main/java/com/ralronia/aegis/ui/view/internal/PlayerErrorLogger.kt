package com.ralronia.aegis.ui.view.internal

import playback.PlayerError
import playback.VideoPlayer

/**
 * Prints player errors to the stack trace output only; nothing else reacts to them.
 */
internal class PlayerErrorLogger : VideoPlayer.EventListener {
    override fun onPlayerError(error: PlayerError) {
        error.printStackTrace()
    }
}
