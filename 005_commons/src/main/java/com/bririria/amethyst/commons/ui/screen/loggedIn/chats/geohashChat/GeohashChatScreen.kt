/*
 * Runs a geohash cell's live chat. While the screen is shown, it subscribes on the home relays to
 * messages, reactions and deletions tagged with the cell. It lists the channel's loaded messages
 * oldest first and posts new text either as a plain cell message or as a reply through the cell's
 * room. GeohashChatScreen resolves the channel and hands it to GeohashChat, which owns the
 * subscription, the reply target and the info card.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.geohashChat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.chats.ui.ChatInput
import com.bririria.amethyst.commons.chats.ui.ChatMessageList
import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.model.geohashChat.GeohashChatChannel
import com.bririria.amethyst.commons.model.rooms.GeohashMessageRoom
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.navigation.topbars.TopBarWithBackButton
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.experimental.geohashChat.GeohashChatEvent
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip09Deletions.DeletionRequestEvent
import com.bririria.quartz.nip25Reactions.ReactionEvent

/**
 * The chat of the geohash cell [geohash] ([com.bririria.amethyst.commons.model.navigation.Route.GeohashChat]):
 * what is said in the cell while the screen listens (the messages are ephemeral), their reactions,
 * and the field that posts in it. [openSpotInfo] opens the card about the cell.
 */
@Composable
fun GeohashChatScreen(
    geohash: String,
    openSpotInfo: Boolean,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    LoadGeohashChannel(geohash) { channel -> GeohashChat(channel, openSpotInfo, accountViewModel, nav) }
}

@Composable
private fun GeohashChat(
    channel: GeohashChatChannel,
    openSpotInfo: Boolean,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    val account = accountViewModel.account
    // Keyed on the channel: the subscription opens when the chat enters composition or the channel
    // changes, and onDispose closes it by its id, so leaving the screen stops listening. The relay
    // set is the value the home relays have at that moment.
    DisposableEffect(channel) {
        val subId = account.client.newSubId()
        val filter = Filter(kinds = listOf(GeohashChatEvent.KIND, ReactionEvent.KIND, DeletionRequestEvent.KIND), tags = mapOf("g" to listOf(channel.geohash)))
        account.client.openReqSubscription(subId, account.homeRelays.flow.value.associateWith { listOf(filter) }, account.consumer)
        onDispose { account.client.close(subId) }
    }
    val state by channel.flow().notes.stateFlow.collectAsState()
    // Recomputed each time the notes flow emits; notes still without an event are dropped, and the
    // rest are sorted by creation time, oldest first.
    val messages = remember(state) { channel.notes.values.filter { it.event != null }.sortedBy { it.createdAt() } }
    var replyTo by remember(channel) { mutableStateOf<Note?>(null) }
    // Starts from openSpotInfo and resets when the channel changes; OK hides the card for this
    // visit. For a cell such as u4pru, the card reports 5 characters.
    var spotInfo by remember(channel) { mutableStateOf(openSpotInfo) }
    // One room per channel, used only to send replies.
    val room = remember(channel) { GeohashMessageRoom(channel) }
    Column(Modifier.fillMaxSize()) {
        TopBarWithBackButton(channel.toBestDisplayName(), nav)
        if (spotInfo) {
            Surface(tonalElevation = 2.dp, modifier = Modifier.fillMaxWidth()) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "You are in cell ${channel.geohash} (${channel.geohash.length} characters). Everyone listening in this cell reads what you post here; messages are not kept.",
                        Modifier.weight(1f),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    TextButton(onClick = { spotInfo = false }) { Text("OK") }
                }
            }
        }
        ChatMessageList(messages, accountViewModel, nav, onReply = { replyTo = it }, modifier = Modifier.weight(1f).fillMaxWidth())
        HorizontalDivider()
        ChatInput("", replyTo, onClearReply = { replyTo = null }) { text ->
            val target = replyTo
            replyTo = null
            accountViewModel.launchSigner {
                if (target != null) {
                    room.reply(account, target, text)
                } else {
                    // Without a target, the text becomes a new cell event tagged with the geohash,
                    // which is signed and sent to the account's outboxes.
                    account.sendMyPublicAndPrivateOutbox(account.sign(GeohashChatEvent.build(text, channel.geohash)))
                }
            }
        }
    }
}
