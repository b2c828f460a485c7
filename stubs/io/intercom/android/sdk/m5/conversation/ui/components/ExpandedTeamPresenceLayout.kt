/*
 * Stand-in for the Intercom Android SDK (not served): only the members its conversational home
 * screen calls, each drawing a plain, visible form of what it names. Not the real SDK.
 */
package io.intercom.android.sdk.m5.conversation.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.intercom.android.sdk.m5.conversation.states.TeamPresenceUiState

@Composable
fun ExpandedTeamPresenceLayout(modifier: Modifier, teamPresenceUiState: TeamPresenceUiState) {
    Column(modifier.padding(16.dp)) {
        Text(teamPresenceUiState.title)
        Text(teamPresenceUiState.subtitle)
    }
}
