/*
 * Carries a player error's numeric code, raw message and a detail value, and turns the code into
 * text for the user. Known codes get "Error: <code>. " followed by a fixed hint for their group.
 * Any other code gets the catalog's generic text, then either the catalog's retry prompt or the
 * raw message. The detail value takes no part in the message and shows only in equality, hashing
 * and toString.
 */
package app.model

import vdo.player.util.ErrorMessageCatalog

internal class PlayerError(@JvmField val code: Int, @JvmField val errorMsg: String, @JvmField val detail: Int) {

  fun buildUserMessage(): String {
    var messageBuilder = "Error: $code. "
    // Each listed branch appends to the prefix, so code 4102 yields "Error: 4102. Offline
    // downloaded video not found. Please make sure ...".
    when (code) {
      1201, 1202 -> {
        messageBuilder += "Please make sure USB debugging is disabled. In \"Settings > System > Advanced > " +
          "Developer options > Turn off USB debugging\""
      }

      1220, 1250, 1253, 2021, 2022, 6155, 6156, 6157, 6161, 6166, 6172, 6177, 6178, 6181, 6186, 6190, 6196 -> {
        messageBuilder += "Phone is not compatible for secure playback. " +
          "Kindly update your OS, restart the phone and app. If still not corrected, factory reset can be tried if possible."
      }

      // This group and the next one end with the same retry text.
      2013, 2018 -> {
        messageBuilder += "Please go back and retry the playback Or refresh the app."
      }

      2049, 2100, 2102 -> {
        messageBuilder += "Please go back and retry the playback Or refresh the app."
      }

      4101 -> {
        messageBuilder += "Invalid video parameters. For assistance, please contact the app developer."
      }

      4102 -> {
        messageBuilder += "Offline downloaded video not found. " +
          "Please make sure the video was downloaded successfully and not deleted."
      }

      5110, 5114, 5124, 5130 -> {
        messageBuilder += "Please check your internet connection and tap to retry"
      }

      5113, 5123, 5152 -> {
        messageBuilder += "Temporary service error. This should automatically resolve quickly. Please try playback again."
      }

      5154 -> {
        messageBuilder += "Please reset your network settings and try again. Unable to establish connection."
      }

      5155 -> {
        messageBuilder += "License url failure."
      }

      5160, 5161 -> {
        messageBuilder += "Downloaded media files have been accidentally deleted by some other app in your mobile. " +
          "Please download the video again and do not use cleaner apps."
      }

      5162 -> {
        messageBuilder += "Unable to access media file at resource. Please verify resource is correct and try again."
      }

      6101, 6120, 6122 -> {
        messageBuilder += "Please try restarting your phone and the mobile app. Then retry the video playback. " +
          "Error decoding video file."
      }

      6102 -> {
        messageBuilder += "Offline video download is not yet complete or it has failed. " +
          "Please retry and make sure it is successfully downloaded."
      }

      6187 -> {
        messageBuilder += "Downloaded video has expired. Kindly download the video again and check."
      }

      6197, 6198 -> {
        messageBuilder += "DRM error. Please try the video playback after restarting the phone and app."
      }

      else -> {
        // The fallback branch discards the "Error: <code>. " prefix and starts over with the
        // catalog's ERROR_OCCURRED text followed by the code.
        messageBuilder = "${ErrorMessageCatalog.getInstance()?.getString("ERROR_OCCURRED", " An error occurred")}: $code"
        // Codes listed in ErrorCodes.errorCodes get the TAP_TO_RETRY text, while any other code
        // shows the raw errorMsg, so code 9999 with errorMsg "timeout" ends in ": 9999 timeout".
        messageBuilder += if (ErrorCodes.errorCodes.contains(code)) {
          ErrorMessageCatalog.getInstance()?.getString("TAP_TO_RETRY", " Tap to retry")
        } else {
          " $errorMsg"
        }
        // Returns here, so the shared return below serves only the listed codes.
        return messageBuilder
      }
    }
    return messageBuilder
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is PlayerError) return false

    if (code != other.code) return false
    if (errorMsg != other.errorMsg) return false
    if (detail != other.detail) return false

    return true
  }

  override fun hashCode(): Int {
    var result = code.hashCode()
    result = 31 * result + errorMsg.hashCode()
    result = 31 * result + detail.hashCode()
    return result
  }

  override fun toString(): String {
    return "[$code, $errorMsg, $detail]"
  }

}
