/*
 * Shows one chat room: a header for its users, the room's messages in time order and an input that
 * sends into the room. The room comes from the account's chatrooms, looked up by the participant
 * keys. The chatrooms service is started once per account, and every emission of the room's notes
 * flow rebuilds the message list. A reply target chosen in the list is kept until a message is
 * sent or the reply is cleared.
 */
package com.bririria.amethyst.desktop.ui.chats

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.bririria.amethyst.commons.chats.ui.ChatInput
import com.bririria.amethyst.commons.chats.ui.ChatMessageList
import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.model.navigation.routes.routeFor
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.navigation.topbars.TopBarExtensibleWithBackButton
import com.bririria.amethyst.commons.viewmodels.AccountViewModel

/**
 * A NIP-17 conversation with [pubKeys] ([Route.Room][com.bririria.amethyst.commons.model.navigation.Route.Room]):
 * the header opens the other user's profile, the messages opened from the account's gift wraps, and
 * the field, prefilled with [message], that sends a gift wrap to each participant and to the account.
 */
@Composable
fun ChatroomScreen(
    pubKeys: List<String>,
    message: String?,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    val account = accountViewModel.account
    val room = remember(pubKeys) { account.chatrooms.getOrCreate(pubKeys) }
    LaunchedEffect(account) { account.chatrooms.start() }
    val state by room.flow().notes.stateFlow.collectAsState()
    // Drops notes whose event is not loaded yet and sorts the rest oldest first by createdAt.
    val messages = remember(state) { room.notes.values.filter { it.event != null }.sortedBy { it.createdAt() } }
    // Keyed on the room, so switching rooms drops a pending reply.
    var replyTo by remember(room) { mutableStateOf<Note?>(null) }
    val users = room.key.users.map { account.cache.getOrCreateUser(it) }
    Column(Modifier.fillMaxSize()) {
        TopBarExtensibleWithBackButton(
            title = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A single other user gets a single header; more users get the group header,
                    // whose click also opens the first user's profile.
                    if (users.size == 1) {
                        ChatroomHeader(users.first()) { nav.nav(routeFor(users.first())) }
                    } else {
                        GroupChatroomHeader(users) { nav.nav(routeFor(users.first())) }
                    }
                }
            },
            popBack = nav::popBack,
        )
        ChatMessageList(messages, accountViewModel, nav, onReply = { replyTo = it }, modifier = Modifier.weight(1f).fillMaxWidth())
        HorizontalDivider()
        ChatInput(message.orEmpty(), replyTo, onClearReply = { replyTo = null }) { text ->
            val target = replyTo
            replyTo = null
            accountViewModel.launchSigner { account.chatrooms.sendMessage(room, text, target?.event) }
        }
    }
}
