/*
 * Stand-in for the Intercom Android SDK (not served): only the members its conversational home
 * screen calls, each drawing a plain, visible form of what it names. Not the real SDK.
 */
package io.intercom.android.sdk.m5.conversational.home

import io.intercom.android.sdk.models.Conversation

internal data class RecentConversationsState(val title: String, val conversations: List<Conversation>)
