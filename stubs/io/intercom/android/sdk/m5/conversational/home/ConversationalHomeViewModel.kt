/*
 * Stand-in for the Intercom Android SDK (not served): only the members its conversational home
 * screen calls, each drawing a plain, visible form of what it names. Not the real SDK.
 */
package io.intercom.android.sdk.m5.conversational.home

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

internal class ConversationalHomeViewModel(
    val stateFlow: StateFlow<ConversationalHomeState>,
    val effect: Flow<ConversationalHomeEffects>,
)
