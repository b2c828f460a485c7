/*
 * Pairs a separator string with a nullable list of label strings.
 */
package fetch

data class QualityTrackLabel(
    val separator:String = "",
    val label:ArrayList<String>? = ArrayList()
)
