/*
 * Stand-in for the Intercom Android SDK (not served): only the members its conversational home
 * screen calls, each drawing a plain, visible form of what it names. Not the real SDK.
 */
package io.intercom.android.sdk.m5.conversation.states

import io.intercom.android.sdk.ui.common.NavigationType

data class TopAppBarUiState(val topBarNavigationType: NavigationType, val title: String)

data class TeamPresenceUiState(val title: String, val subtitle: String)
