/*
 * Stand-in for the Intercom Android SDK (not served): only the members its conversational home
 * screen calls, each drawing a plain, visible form of what it names. Not the real SDK.
 */
package io.intercom.android.sdk.ui.theme

import androidx.compose.ui.graphics.Color

object IntercomTheme {
    val colors = IntercomColors(background = Color(0xFFF5F5F5))
}

class IntercomColors(val background: Color)
