/*
 * Composes the relay group screens: the rail of joined groups and relays, one relay's groups and
 * DMs, and one group's chat. Each screen opens its own relay subscription through
 * RelayGroupRelaySubscription, which streams events into LocalCache and closes when the screen
 * leaves composition. The screens then read LocalCache and the account's flows, so what they show
 * grows as events arrive. Boolean flags in remembered state choose which dialog is drawn after the
 * main column. Confirm buttons run account actions through launchSigner and, when they create a
 * group or DM, navigate to its route.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.relayGroup

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import com.bririria.amethyst.commons.model.User
import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.model.rooms.RelayGroupMessageRoom
import com.bririria.amethyst.commons.chats.ui.ChatLikeButton
import com.bririria.amethyst.commons.chats.ui.ChatInput
import com.bririria.amethyst.commons.chats.ui.SwipeToReply
import com.bririria.amethyst.commons.ui.screen.loggedIn.chats.feed.ChatReactionChips
import androidx.compose.ui.platform.testTag
import com.bririria.quartz.nip09Deletions.DeletionRequestEvent
import com.bririria.quartz.nip25Reactions.ReactionEvent
import com.bririria.amethyst.commons.relayClient.user.observeUserName
import com.bririria.amethyst.commons.buzz.BuzzDmListViewModel
import com.bririria.amethyst.commons.ui.components.rememberViewModel
import com.bririria.amethyst.commons.ui.note.rememberTimeAgoLabels
import androidx.compose.runtime.rememberCoroutineScope
import com.bririria.amethyst.commons.chats.publicChannels.relayGroup.datasource.RelayGroupOpenChatHistorySubAssembler
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.amethyst.commons.model.navigation.Route
import com.bririria.amethyst.commons.model.nip29RelayGroups.RelayGroupChannel
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.note.types.RelayGroupChannelHeader
import com.bririria.amethyst.commons.ui.navigation.topbars.TopBarWithBackButton
import com.bririria.amethyst.commons.ui.screen.loggedIn.buzz.AgentWorkBoardScreen
import com.bririria.amethyst.commons.ui.screen.loggedIn.buzz.BuzzWorkspaceOverflowMenu
import com.bririria.amethyst.commons.ui.screen.loggedIn.buzz.RelayStatusBar
import com.bririria.amethyst.commons.model.buzz.BuzzRelayDialect
import com.bririria.amethyst.commons.model.buzz.BuzzRelayImportAddJob
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.buzz.workspace.isBuzzDm
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.nip01Core.relay.normalizer.RelayUrlNormalizer
import com.bririria.quartz.nip01Core.relay.normalizer.displayUrl
import com.bririria.quartz.nip19Bech32.Nip19Parser
import com.bririria.quartz.nip19Bech32.entities.NPub
import com.bririria.quartz.nip29RelayGroups.GroupId
import com.bririria.quartz.nip29RelayGroups.metadata.GroupMetadataEvent
import com.bririria.quartz.nipC7Chats.ChatEvent

/**
 * The three group state kinds, shared so that every subscription here and the relay screen's cache
 * watch ask for the same events.
 */
private val GROUP_STATE_KINDS = listOf(GroupMetadataEvent.KIND, GroupMetadataEvent.ADMINS_KIND, GroupMetadataEvent.MEMBERS_KIND)

/** Keeps a subscription of [filters] on [relay] open while shown; what it brings goes to the cache. */
@Composable
fun RelayGroupRelaySubscription(
    accountViewModel: AccountViewModel,
    relay: NormalizedRelayUrl,
    filters: List<Filter>,
) {
    val account = accountViewModel.account
    // Keyed on relay and filters, so a change in either closes the old subscription and opens a
    // new one. Callers that want one steady subscription pass a remembered filter list.
    DisposableEffect(relay, filters) {
        // Each run of the effect takes a fresh sub id, so the close in onDispose ends exactly the
        // subscription this run opened.
        val subId = account.client.newSubId()
        account.client.openReqSubscription(subId, mapOf(relay to filters), account.consumer)
        // Closing on dispose ties the subscription's life to the composable being on screen.
        onDispose { account.client.close(subId) }
    }
}

/** A public key typed as npub or hex, or null. */
fun parsePubKeyOrNull(text: String): String? {
    // Trimming first lets a pasted key with surrounding spaces or a newline still parse.
    val trimmed = text.trim()
    (Nip19Parser.uriToRoute(trimmed)?.entity as? NPub)?.let { return it.hex }
    // Text that is not an npub must be exactly 64 hex digits after lowercasing. An uppercase hex
    // key is accepted and returned in lowercase, while 63 digits or a non-hex character gives
    // null.
    return trimmed.lowercase().takeIf { it.length == 64 && it.all { c -> c in '0'..'9' || c in 'a'..'f' } }
}

/**
 * The relay groups rail screen: the account's groups (its kind-10009 list), then the relays they
 * are on and the account's own relays, each opening its relay screen.
 */
@Composable
fun RelayGroupsScreen(
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    val account = accountViewModel.account
    // Each joined id carries its relay, so the relays of joined groups are derived from this list.
    val joined by account.relayGroupList.liveRelayGroupIds.collectAsStateWithLifecycle()
    val home by account.homeRelays.flow.collectAsStateWithLifecycle()
    // Relays of joined groups come first, then home relays, with duplicates dropped. For example,
    // groups on A with home relays A and B give A, B.
    val relays = remember(joined, home) { (joined.map { it.relayUrl } + home).distinct() }
    // Opens one subscription per relay that has joined groups, asking only for state events whose
    // d tag is one of that relay's group ids.
    joined.map { it.relayUrl }.distinct().forEach { relay ->
        RelayGroupRelaySubscription(accountViewModel, relay, listOf(Filter(kinds = GROUP_STATE_KINDS, tags = mapOf("d" to joined.filter { it.relayUrl == relay }.map { it.id }))))
    }
    // getOrCreate gives every joined id a channel before its metadata arrives, so a joined group
    // gets a row right away.
    val channels = joined.map { LocalCache.getOrCreateRelayGroupChannel(it) }
    LazyColumn(Modifier.fillMaxSize()) {
        item { SectionTitle("Your groups") }
        // The hint shows only when no group is joined; the Relays section below is always drawn.
        if (channels.isEmpty()) item { Text("No groups yet: open a relay below to create or join one.", Modifier.padding(16.dp)) }
        items(channels.size) { index -> ChannelRowContent(channels, account.pubKey, accountViewModel, nav)(this, index) }
        item { SectionTitle("Relays") }
        // Each relay opens its own relay screen, routed by the relay's url string.
        items(relays) { relay ->
            Text(
                relay.displayUrl(),
                Modifier.fillMaxWidth().clickable { nav.nav(Route.RelayGroupServer(relay.url)) }.padding(horizontal = 16.dp, vertical = 12.dp),
            )
        }
    }
}

/**
 * Small primary-coloured heading, used as a lazy list item at the top of each section.
 */
@Composable
private fun SectionTitle(text: String) {
    Text(text, Modifier.padding(start = 16.dp, top = 16.dp, bottom = 4.dp), style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary)
}

/**
 * A relay's groups screen (`Route.RelayGroupServer`): the groups joined there, its other groups to
 * join, "Create group", and Buzz DMs ("New message" to a user).
 */
@Composable
fun RelayGroupChannelListScreen(
    relayUrl: String,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    // An unparsable address ends the screen with a message. The remember keyed on the url
    // normalizes it once per url.
    val relay = remember(relayUrl) { RelayUrlNormalizer.normalizeOrNull(relayUrl) } ?: return Text("Not a relay address: $relayUrl")
    val account = accountViewModel.account
    // The remembered filter list keeps one subscription open while the screen shows. It has no d
    // tag, so the relay sends the state events of all its groups.
    RelayGroupRelaySubscription(accountViewModel, relay, remember { listOf(Filter(kinds = GROUP_STATE_KINDS)) })
    val joinedIds by account.relayGroupList.liveRelayGroupIds.collectAsStateWithLifecycle()
    // New cached state events give a new list here, and that list serves only as a recompute key
    // for the lines below. Remember rebuilds the observer when the relay changes.
    val metadataSeen by remember(relay) { LocalCache.observeNotes(Filter(kinds = GROUP_STATE_KINDS)) }.collectAsStateWithLifecycle(emptyList())
    // channelsFor reads LocalCache directly. Any state event, including one from another relay,
    // recomputes this list.
    val onRelay = remember(metadataSeen, relay) { channelsFor(relay) }
    val joined = joinedIds.filter { it.relayUrl == relay }.map { LocalCache.getOrCreateRelayGroupChannel(it) }
    // DMs are told apart by their metadata event, so a joined DM counts as a group until its
    // metadata comes in.
    val dms = joined.filter { it.event?.let(::isBuzzDm) == true }
    // The key ties the DM list model to the account and relay url, so each pair gets its own
    // model.
    val dmList = rememberViewModel("BuzzDms-${account.pubKey}-$relayUrl") { BuzzDmListViewModel(account.pubKey, relay) }
    // dmRows are recomputed when the joined ids change, when metadata arrives, or when any DM
    // channel's notes state changes. Reading each notes state value here makes new DM messages
    // part of the key.
    val dmRows = remember(joinedIds, metadataSeen, dms.map { it.flow().notes.stateFlow.value }) { dmList.rows(joinedIds) }
    val follows by account.kind3FollowList.flow.collectAsStateWithLifecycle()
    val timeLabels = rememberTimeAgoLabels()
    // Joined groups are the joined channels minus the DMs.
    val groups = joined - dms.toSet()
    // Other groups are the ones on this relay that are neither joined nor Buzz DMs. A group
    // without cached metadata is not in onRelay, so it is not listed here.
    val others = onRelay.filter { it.groupId !in joinedIds && it.event?.let(::isBuzzDm) != true }.map { it.groupId }
    // One starred set is shared by all the other-group rows; it lasts across recompositions but
    // starts empty each time the screen enters composition.
    val starred = remember { mutableStateOf(emptySet<String>()) }
    var creating by remember { mutableStateOf(false) }
    var messaging by remember { mutableStateOf(false) }
    var board by remember { mutableStateOf(false) }
    // Only relays listed in the Buzz dialect flow get the workspace menu.
    val buzzRelays by BuzzRelayDialect.flow.collectAsStateWithLifecycle()

    Column(Modifier.fillMaxSize()) {
        TopBarWithBackButton(relay.displayUrl(), nav)
        RelayStatusBar(relay, accountViewModel)
        // return@Column skips the header row and lists while the board shows. The board's callback
        // clears the flag to bring them back.
        if (board) return@Column AgentWorkBoardScreen(accountViewModel, nav) { board = false }
        Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Groups", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            Button(onClick = { creating = true }) { Text("Create group") }
            // The workspace menu of a Buzz relay; a plain relay has none, so no invite minting.
            if (relay in buzzRelays) {
                // "Add all" is offered only when other groups exist, and it starts one import job
                // per group, each through launchSigner.
                BuzzWorkspaceOverflowMenu(
                    relay = relay,
                    accountViewModel = accountViewModel,
                    onAddPeople = { messaging = true },
                    onOpenAgentConsole = { board = true },
                    onAddAll = if (others.isEmpty()) null else ({ others.forEach { accountViewModel.launchSigner { BuzzRelayImportAddJob(it, account).run() } } }),
                )
            }
        }
        LazyColumn(Modifier.weight(1f)) {
            item { SectionTitle("Joined groups") }
            // Only non-DM joined groups of this relay are drawn here; DMs get their own section
            // below.
            items(groups.size) { index -> ChannelRowContent(groups, account.pubKey, accountViewModel, nav)(this, index) }
            item { SectionTitle("Other groups on this relay") }
            // "None" also shows before any metadata has arrived from the relay.
            if (others.isEmpty()) item { Text("None", Modifier.padding(16.dp)) }
            items(others.size) { index -> GroupRowContent(others, accountViewModel, nav, relay, onRelay.associateBy { it.groupId }, starred)(this, index) }
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    SectionTitle("Direct messages")
                    TextButton(onClick = { messaging = true }) { Text("New message") }
                }
            }
            if (dmRows.isEmpty()) item(content = `ComposableSingletons$RelayGroupChannelListScreenKt`.`lambda$-2019838296`)
            // Rows are keyed by their group id, so Compose keeps each DM row's state when the list
            // reorders.
            items(dmRows.size, key = DmRowKeyMapper({ _, row -> row.channel.groupId.toKey() }, dmRows)) { index ->
                if (dmRows[index].other == null || dmRows[index].other in follows.authors) {
                    DmRowItemContent(dmRows, account.pubKey, timeLabels, accountViewModel, nav)(this, index)
                } else {
                    DmRowItemContentFlagged(dmRows, account.pubKey, timeLabels, accountViewModel, nav)(this, index)
                }
            }
        }
    }

    // The dialog's fields are remembered inside this branch, so closing the dialog drops them and
    // the next open starts blank.
    if (creating) {
        var name by remember { mutableStateOf("") }
        var closed by remember { mutableStateOf(false) }
        // Create is enabled only for a non-blank name. A click closes the dialog first, then the
        // signer job creates the group with the trimmed name and closed flag and navigates to it
        // on this relay.
        AlertDialog(
            onDismissRequest = { creating = false },
            title = { Text("Create group") },
            text = {
                Column {
                    OutlinedTextField(name, { name = it }, label = { Text("Name") }, singleLine = true)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(closed, { closed = it })
                        Text("Closed (joining needs an invite)")
                    }
                }
            },
            confirmButton = {
                TextButton(enabled = name.isNotBlank(), onClick = {
                    creating = false
                    accountViewModel.launchSigner { nav.nav(account.createRelayGroup(relay, name.trim(), closed).let { Route.RelayGroup(it.id, relay.url) }) }
                }) { Text("Create") }
            },
            dismissButton = { TextButton(onClick = { creating = false }) { Text("Cancel") } },
        )
    }
    if (messaging) {
        var who by remember { mutableStateOf("") }
        // The key is parsed on every recomposition, so Start is enabled exactly while the text
        // parses. The non-null assertion in the click relies on that.
        val other = parsePubKeyOrNull(who)
        // Start creates a Buzz DM with the parsed key on this relay and then opens its route.
        AlertDialog(
            onDismissRequest = { messaging = false },
            title = { Text("New message") },
            text = { OutlinedTextField(who, { who = it }, label = { Text("npub or hex key") }, singleLine = true) },
            confirmButton = {
                TextButton(enabled = other != null, onClick = {
                    messaging = false
                    accountViewModel.launchSigner { nav.nav(account.createBuzzDm(relay, other!!).let { Route.RelayGroup(it.id, relay.url) }) }
                }) { Text("Start") }
            },
            dismissButton = { TextButton(onClick = { messaging = false }) { Text("Cancel") } },
        )
    }
}

/**
 * A group's chat (`Route.RelayGroup`): the migration banner, the group's name with "Invite", "Edit"
 * and "Join"/"Leave", its messages (the relay's history, newest 200, then live) and the send field.
 */
@Composable
fun RelayGroupChannelScreen(
    groupId: String,
    relayUrl: String,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    val relay = remember(relayUrl) { RelayUrlNormalizer.normalizeOrNull(relayUrl) } ?: return Text("Not a relay address: $relayUrl")
    val account = accountViewModel.account
    // There is one channel per group id and relay, remembered so that recompositions reuse it.
    val channel = remember(groupId, relay) { LocalCache.getOrCreateRelayGroupChannel(GroupId(groupId, relay)) }
    // Three filters cover this group: its state events by d tag, its latest 50 chat messages by h
    // tag, and its reactions and deletion requests by h tag.
    RelayGroupRelaySubscription(
        accountViewModel,
        relay,
        remember(groupId) {
            listOf(
                Filter(kinds = GROUP_STATE_KINDS, tags = mapOf("d" to listOf(groupId))),
                Filter(kinds = listOf(ChatEvent.KIND), tags = mapOf("h" to listOf(groupId)), limit = 50),
                Filter(kinds = listOf(ReactionEvent.KIND, DeletionRequestEvent.KIND), tags = mapOf("h" to listOf(groupId))),
            )
        },
    )
    // Metadata and notes are collected separately: metadata redraws the header and notes rebuild
    // the message list.
    val state by channel.flow().metadata.stateFlow.collectAsStateWithLifecycle()
    val notesState by channel.flow().notes.stateFlow.collectAsStateWithLifecycle()
    val joined by account.relayGroupList.liveRelayGroupIds.collectAsStateWithLifecycle()
    // Messages are the channel's notes that have an event, sorted oldest first. They are rebuilt
    // only when the notes state changes, although channel.notes is what is actually read.
    val messages = remember(notesState) { channel.notes.values.filter { it.event != null }.sortedBy { it.createdAt() } }
    val live = state.channel as RelayGroupChannel
    var inviting by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf(false) }
    var adding by remember { mutableStateOf(false) }
    // The note being replied to, or null for a plain message.
    var replyTo by remember { mutableStateOf<Note?>(null) }
    val listState = rememberLazyListState()
    // Backfill: pages of older messages while fewer than 50 show, then on "Load older".
    val history = remember(channel) { RelayGroupOpenChatHistorySubAssembler(account, channel) }
    val historyStatus by history.status.collectAsStateWithLifecycle()
    LaunchedEffect(history) {
        // A change in notes, loading or status re-evaluates the backfill condition from the
        // current note count. The notes value itself is ignored; only the fact that it changed
        // matters.
        val wanted = combine(channel.flow().notes.stateFlow, history.loading, history.status) { _, loading, status -> relayGroupBackfillWindowCondition(channel.notes.size, loading, status) }
        // The condition is collected with the history's advancer for as long as the screen shows,
        // and keying on history starts a new collection for a new channel.
        FilteredBooleanFlow(wanted).collect(RelayGroupBackfillAdvancer<Unit>(history))
    }
    val scope = rememberCoroutineScope()
    // Each new last message scrolls to the last list item, and that count includes the "Load
    // older" item. Flooring the count at 1 keeps the index from dropping to -1.
    LaunchedEffect(messages.lastOrNull()) { if (messages.isNotEmpty()) listState.scrollToItem(listState.layoutInfo.totalItemsCount.coerceAtLeast(1) - 1) }

    Column(Modifier.fillMaxSize()) {
        // The title uses the same naming as the list rows, so a Buzz DM shows the other
        // participant's name.
        TopBarWithBackButton(relayGroupName(live, accountViewModel), nav)
        RelayGroupMigrationBar(channel, accountViewModel, nav)
        Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // A DM shows the other participant's name.
                key(live.event) { RelayGroupChannelHeader(live, accountViewModel = accountViewModel, nav = nav) }
                Text("${live.memberCount()} members", style = MaterialTheme.typography.bodySmall)
                live.event?.about()?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            }
            TextButton(onClick = { inviting = true }) { Text("Invite") }
            // Admin actions show only when the account's key is among the group's admins.
            if (live.admins.any { it.pubKey == account.pubKey }) {
                TextButton(onClick = { adding = true }) { Text("Add member") }
                TextButton(onClick = { editing = true }) { Text("Edit") }
            }
            // Join or Leave follows the account's joined ids, not the group's member list, and
            // each runs through launchSigner.
            if (channel.groupId in joined) {
                TextButton(onClick = { accountViewModel.launchSigner { account.unfollow(channel) } }) { Text("Leave") }
            } else {
                TextButton(onClick = { accountViewModel.launchSigner { account.follow(channel) } }) { Text("Join") }
            }
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState) {
            // The button stays until the history reports it is exhausted. advanceAll runs in the
            // screen's scope, so leaving the screen cancels it.
            if (!historyStatus.exhausted) item { TextButton(onClick = { scope.launch { history.advanceAll() } }) { Text("Load older messages") } }
            // Keyed by note id, so rows keep their swipe state when older pages are inserted above
            // them.
            items(messages, key = { it.idHex }) { note ->
                SwipeToReply({ replyTo = note }, Modifier.testTag("group_row_${note.idHex}")) {
                    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
                        Column(Modifier.weight(1f)) {
                            note.author?.let { ChatAuthorName(it, accountViewModel) }
                            Text(note.event?.content ?: "")
                            ChatReactionChips(note, accountViewModel, nav)
                        }
                        ChatLikeButton(note, accountViewModel)
                    }
                }
            }
        }
        // The reply target is copied and cleared before the job starts, so the job replies to the
        // note chosen at send time even if another is picked right after.
        ChatInput("", replyTo, onClearReply = { replyTo = null }, placeholder = { Text("Message") }) { text ->
            val target = replyTo
            replyTo = null
            // With a target the text goes through the room's reply; without one it is sent as a
            // plain group message.
            accountViewModel.launchSigner { if (target != null) RelayGroupMessageRoom(channel).reply(account, target, text) else account.sendRelayGroupMessage(channel, text) }
        }
    }

    // The invite dialog closes through its callback, which clears inviting.
    if (inviting) InviteRelayGroupDialog(channel, accountViewModel) { inviting = false }
    // Works like the new message dialog: the key is parsed on every recomposition, and Add is
    // enabled only for a valid key. The add then runs through launchSigner.
    if (adding) {
        var who by remember { mutableStateOf("") }
        val member = parsePubKeyOrNull(who)
        AlertDialog(
            onDismissRequest = { adding = false },
            title = { Text("Add member") },
            text = { OutlinedTextField(who, { who = it }, label = { Text("npub or hex key") }, singleLine = true) },
            confirmButton = {
                TextButton(enabled = member != null, onClick = {
                    adding = false
                    accountViewModel.launchSigner { account.addRelayGroupMember(channel, member!!) }
                }) { Text("Add") }
            },
            dismissButton = { TextButton(onClick = { adding = false }) { Text("Cancel") } },
        )
    }
    if (editing) {
        // The fields are seeded from the current name and about text. Because they are remembered
        // inside this branch, every open reloads the latest values.
        var name by remember { mutableStateOf(live.toBestDisplayName()) }
        var about by remember { mutableStateOf(live.event?.about().orEmpty()) }
        // Save needs a non-blank name and sends both fields trimmed.
        AlertDialog(
            onDismissRequest = { editing = false },
            title = { Text("Edit group") },
            text = {
                Column {
                    OutlinedTextField(name, { name = it }, label = `ComposableSingletons$RelayGroupMetadataScreenKt`.`lambda$1853388790`, singleLine = true)
                    OutlinedTextField(about, { about = it }, label = `ComposableSingletons$RelayGroupMetadataScreenKt`.`lambda$-1059075219`)
                }
            },
            confirmButton = {
                TextButton(enabled = name.isNotBlank(), onClick = {
                    editing = false
                    accountViewModel.launchSigner { account.editRelayGroupMetadata(channel, name.trim(), about.trim()) }
                }) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { editing = false }) { Text("Cancel") } },
        )
    }
}

@Composable
private fun ChatAuthorName(
    author: User,
    accountViewModel: AccountViewModel,
) {
    // Keyed on the author, so a row whose author changes asks to load that user again.
    LaunchedEffect(author) { accountViewModel.account.loadIfMissing(author) }
    val name by observeUserName(author, accountViewModel)
    // A blank observed name falls back on the user's best display name.
    Text(name.ifBlank { author.toBestDisplayName() }, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold)
}
