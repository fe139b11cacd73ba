/*
 * Shows one chat message with its replies. The root note comes from the cache, and while the
 * screen is shown a subscription on the home relays fetches every event that references it by e
 * tag. The root's replies flow drives the sorted list. Sending goes through the room the root
 * belongs to, and the top bar links to the channel that gathered the root, when one is known.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.minichat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.bririria.amethyst.commons.chats.ui.ChatBubble
import com.bririria.amethyst.commons.chats.ui.ChatInput
import com.bririria.amethyst.commons.chats.ui.ChatMessageList
import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.model.navigation.routes.routeFor
import com.bririria.amethyst.commons.model.rooms.roomFor
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.navigation.topbars.TopBarExtensibleWithBackButton
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip01Core.relay.filters.Filter

/**
 * The minichat of the chat message [id] ([com.bririria.amethyst.commons.model.navigation.Route.ChatMinichat]):
 * the message, its replies, and a field that replies in the message's room; the top bar opens the room.
 */
@Composable
fun MinichatScreen(
    id: String,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    val account = accountViewModel.account
    val root = remember(id) { account.cache.getOrCreateNote(id) }
    // Keyed on the root note: loads it if it is absent, opens the e-tag subscription on the
    // current home relays, and closes that subscription by its id on dispose.
    DisposableEffect(root) {
        account.loadIfMissing(root)
        val subId = account.client.newSubId()
        account.client.openReqSubscription(subId, account.homeRelays.flow.value.associateWith { listOf(Filter(tags = mapOf("e" to listOf(id)))) }, account.consumer)
        onDispose { account.client.close(subId) }
    }
    val state by root.flow().replies.stateFlow.collectAsState()
    // Recomputed when the replies flow emits; replies not yet loaded are skipped, and the rest are
    // ordered oldest first.
    val replies = remember(state) { root.replies.filter { it.event != null }.sortedBy { it.createdAt() } }
    var replyTo by remember(root) { mutableStateOf<Note?>(null) }
    // The first gatherer of the root; when none is known, the top bar shows no channel button.
    val channel = root.inGatherers?.firstOrNull()
    Column(Modifier.fillMaxSize()) {
        TopBarExtensibleWithBackButton(
            title = ComposableSingletonsMinichatScreen.minichatTitle,
            actions = {
                if (channel != null) {
                    IconButton(onClick = { nav.nav(routeFor(channel)) }, content = ComposableSingletonsMinichatScreen.openChannelIcon)
                }
            },
            popBack = nav::popBack,
        )
        ChatBubble(root, accountViewModel, nav)
        HorizontalDivider()
        ChatMessageList(replies, accountViewModel, nav, onReply = { replyTo = it }, modifier = Modifier.weight(1f).fillMaxWidth().testTag("minichat_replies"))
        HorizontalDivider()
        ChatInput("", replyTo, onClearReply = { replyTo = null }, placeholder = ComposableSingletonsMinichatScreen.replyPlaceholder) { text ->
            replyTo = null
            // The text is sent as a reply to the root through its room; when roomFor yields null,
            // nothing is sent.
            accountViewModel.launchSigner { root.roomFor(account)?.reply(account, root, text) }
        }
    }
}
