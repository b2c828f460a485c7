/*
 * Stand-in for the Intercom Android SDK (not served): only the members its conversational home
 * screen calls, each drawing a plain, visible form of what it names. Not the real SDK.
 */
package io.intercom.android.sdk.m5.conversational.home

internal sealed class ConversationalHomeEffects {
    object NavigateToNewConversation : ConversationalHomeEffects()
    data class NavigateToConversation(val conversationId: String) : ConversationalHomeEffects()
}
