/*
 * Describes one poster image by url and height, with hand-written equals and hashCode over both
 * fields and a toString labelled Posters.
 */
package app.model

data class Poster(val url: String? = null, val height: Int? = 0) {

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is Poster) return false

    if (url != other.url) return false
    if (height != other.height) return false

    return true
  }

  override fun hashCode(): Int {
    var result = url?.hashCode() ?: 0
    result = 31 * result + (height?.hashCode() ?: 0)
    return result
  }

  override fun toString(): String {
    return "Posters(url=$url, height=$height)"
  }

}
