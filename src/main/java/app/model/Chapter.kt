/*
 * Holds a chapter's title and start time as text, and is serializable, with equality and hashing
 * over both fields.
 */
package app.model

import java.io.Serializable

internal class Chapter(var title: String, var startTime: String) : Serializable {

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is Chapter) return false

    if (title != other.title) return false
    if (startTime != other.startTime) return false

    return true
  }

  override fun hashCode(): Int {
    // For title "A" and startTime "0" this gives 31 * 65 + 48 = 2063.
    var result = title.hashCode()
    result = 31 * result + startTime.hashCode()
    return result
  }

  override fun toString(): String {
    return "Chapter(title=$title, startTime=$startTime)"
  }
}
