/*
 * Stand-in for the Intercom Android SDK (not served): only the members its conversational home
 * screen calls, each drawing a plain, visible form of what it names. Not the real SDK.
 */
package io.intercom.android.sdk.ui.component

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.intercom.android.sdk.ui.common.TopAppBarState

@Composable
fun IntercomTopBar(topAppBarState: TopAppBarState, horizontalAlignment: Alignment.Horizontal) {
    Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = horizontalAlignment) {
        Text(topAppBarState.title)
    }
}
