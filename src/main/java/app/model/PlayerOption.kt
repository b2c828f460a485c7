/*
 * Bundles what the player needs to know about one media item: id, title, duration, aspect ratio,
 * audio-only flag, chapter, caption and poster lists, player configuration and a scrubbing preview
 * url. Every field has a default, so callers can name only the values they know.
 */
package app.model

import fetch.PlayerConfig

internal class PlayerOption(
  val mediaId: String? = "",
  val title: String? = "",
  val duration: Long? = 0,
  val aspectRatio: Double? = 0.0,
  val isAudioOnly: Boolean = false,
  var chapters: ArrayList<Chapter>? = ArrayList<Chapter>(),
  var captions: ArrayList<Caption>? = ArrayList<Caption>(),
  var posters: ArrayList<Poster>? = ArrayList<Poster>(),
  val playerConfig: PlayerConfig? = PlayerConfig(),
  val scrubbingPreviewUrl: String? = ""
) {

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is PlayerOption) return false

    if (mediaId != other.mediaId) return false
    if (title != other.title) return false
    if (duration != other.duration) return false
    if (aspectRatio != other.aspectRatio) return false
    if (isAudioOnly != other.isAudioOnly) return false
    // ArrayList equality compares the lists element by element in order, using the equals of
    // Chapter, Caption and Poster.
    if (chapters != other.chapters) return false
    if (captions != other.captions) return false
    if (posters != other.posters) return false
    if (playerConfig != other.playerConfig) return false
    if (scrubbingPreviewUrl != other.scrubbingPreviewUrl) return false

    return true
  }

  override fun hashCode(): Int {
    var result = mediaId?.hashCode() ?: 0
    result = 31 * result + (title?.hashCode() ?: 0)
    result = 31 * result + (duration?.hashCode() ?: 0)
    result = 31 * result + (aspectRatio?.hashCode() ?: 0)
    // The Boolean adds 1 for true and 0 for false.
    result = 31 * result + if (isAudioOnly) 1 else 0
    result = 31 * result + (chapters?.hashCode() ?: 0)
    result = 31 * result + (captions?.hashCode() ?: 0)
    result = 31 * result + (posters?.hashCode() ?: 0)
    result = 31 * result + (playerConfig?.hashCode() ?: 0)
    result = 31 * result + (scrubbingPreviewUrl?.hashCode() ?: 0)
    return result
  }

  override fun toString(): String {
    return "PlayerOption(mediaId=$mediaId, title=$title, duration=$duration, aspectRatio=$aspectRatio, " +
      "audioOnly=$isAudioOnly, chapters=$chapters, captions=$captions, posters=$posters, " +
      "playerConfig=$playerConfig, scrubbingPreviewUrl=$scrubbingPreviewUrl)"
  }


}
