/*
 * Stand-in for the Intercom Android SDK (not served): only the members its conversational home
 * screen calls, each drawing a plain, visible form of what it names. Not the real SDK.
 */
package io.intercom.android.sdk.ui.common

enum class NavigationType { BACK, CLOSE }

data class TopAppBarState(val navigationType: NavigationType, val title: String)
