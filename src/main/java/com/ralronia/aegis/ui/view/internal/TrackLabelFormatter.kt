package com.ralronia.aegis.ui.view.internal

import app.model.MediaTrack2 as MediaTrack
import fetch.QualityTrackLabel
import vdo.player.util.PlayerUtils

/** Names the video qualities with the meta's quality labels, lowest bitrate first. */
internal class TrackLabelFormatter(private val audioBitrate: Int) {
    fun applyLabels(tracks: List<MediaTrack>, label: QualityTrackLabel, durationMs: Long) {
        // A meta with no label list leaves every track's label as it was.
        val names = label.label ?: return
        tracks.sortedBy { it.bitrate }.forEachIndexed { index, track ->
            if (index < names.size) {
                track.label = null
                track.label = if (label.separator.isEmpty()) names[index]
                else names[index] + label.separator + PlayerUtils.formatTrackLabel(track, audioBitrate, durationMs)
            }
        }
    }
}
