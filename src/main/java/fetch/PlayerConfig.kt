/*
 * Holds a player's id, theme and options, each nullable with non-null defaults.
 */
package fetch

data class PlayerConfig(
    val id:String? = "",
    val theme:String? = "",
    val options:PlayerOptions? = PlayerOptions()
)
