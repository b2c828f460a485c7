/*
 * Holds one caption track's url, language, label, default flag and name, and converts it to and
 * from a JSONObject with the same five keys. Two captions are equal only when all five fields
 * match, and hashCode folds in the same fields, so equal captions hash alike.
 */
package app.model

import org.json.JSONException
import org.json.JSONObject

internal class Caption {
  val url: String?
  val lang: String?
  val label: String?
  val isDefault: Boolean?
  val captionName: String?

  constructor(url: String?, lang: String?, label: String?, isDefault: Boolean?, captionName: String?) {
    this.url = url
    this.lang = lang
    this.label = label
    this.isDefault = isDefault
    this.captionName = captionName
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is Caption) return false

    if (url != other.url) return false
    if (lang != other.lang) return false
    if (label != other.label) return false
    if (isDefault != other.isDefault) return false
    if (captionName != other.captionName) return false

    return true
  }

  override fun hashCode(): Int {
    var result = url?.hashCode() ?: 0
    result = 31 * result + (lang?.hashCode() ?: 0)
    result = 31 * result + (label?.hashCode() ?: 0)
    result = 31 * result + (isDefault?.hashCode() ?: 0)
    result = 31 * result + (captionName?.hashCode() ?: 0)
    return result
  }

  override fun toString(): String {
    return "Caption(url=$url, lang=$lang, label=$label, isDefault=$isDefault, captionName=$captionName)"
  }

  companion object {
    @Throws(JSONException::class)
    fun toJson(captionsInfo: Caption): JSONObject {
      val captionsInfoObj: JSONObject = JSONObject()
      // JSONObject.put with a null value removes the key, so any null field is left out of the
      // result instead of being written as JSON null.
      captionsInfoObj.put("url", captionsInfo.url)
      captionsInfoObj.put("lang", captionsInfo.lang)
      captionsInfoObj.put("label", captionsInfo.label)
      captionsInfoObj.put("isDefault", captionsInfo.isDefault)
      captionsInfoObj.put("captionName", captionsInfo.captionName)
      return captionsInfoObj
    }

    fun fromJson(jsonObject: JSONObject): Caption {
      // optString gives an empty string for a missing key and optBoolean gives false, so a caption
      // written with null fields reads back with "" and false rather than null.
      val url = jsonObject.optString("url")
      val lang = jsonObject.optString("lang")
      val label = jsonObject.optString("label")
      val isDefault = jsonObject.optBoolean("isDefault", false)
      val captionName = jsonObject.optString("captionName")
      return Caption(url, lang, label, isDefault, captionName)
    }
  }
}
