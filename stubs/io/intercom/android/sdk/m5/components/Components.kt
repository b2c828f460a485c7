/*
 * Stand-in for the Intercom Android SDK (not served): only the members its conversational home
 * screen calls, each drawing a plain, visible form of what it names. Not the real SDK.
 */
package io.intercom.android.sdk.m5.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import io.intercom.android.sdk.models.Conversation

enum class TicketHeaderType { CHIP, SIMPLE }

@Composable
fun LoadingScreen(image: Int) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Image(painterResource(image), contentDescription = "Loading")
    }
}

@Composable
fun IntercomPrimaryButton(buttonText: String, onClick: () -> Unit) {
    Button(onClick = onClick) { Text(buttonText) }
}

@Composable
fun ConversationHistoryCard(
    modifier: Modifier,
    title: String,
    conversations: List<Conversation>,
    ticketHeaderType: TicketHeaderType,
    onConversationClick: (Conversation) -> Unit,
) {
    Card(modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text(title)
            for (conversation in conversations) {
                Text(
                    conversation.lastMessage,
                    Modifier.fillMaxWidth().clickable { onConversationClick(conversation) }.padding(vertical = 8.dp),
                )
            }
        }
    }
}
