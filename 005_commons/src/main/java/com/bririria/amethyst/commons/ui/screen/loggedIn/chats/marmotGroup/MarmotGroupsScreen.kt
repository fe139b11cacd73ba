/*
 * Lets the account manage its Marmot groups and chat in them. The list screen publishes a key
 * package, creates a group from typed member keys and opens a group; MarmotGroupChat then shows
 * the members, relays, messages, composer and polls. Group state comes from the account's
 * marmotGroups collection, whose groups flow drives both views. All actions run as coroutines
 * against that collection and report failures through notices. Message rows are drawn by
 * ChatFeedRowRenderer objects tried in order; MarmotGroupIcon loads the group picture, and the
 * poll renderer tallies votes from the group's own message list.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.marmotGroup

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.bririria.amethyst.commons.ui.components.rememberFileBytesAccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.jetbrains.skia.Image as SkiaImage
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.clearText
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.marmot.GroupMemberInfo
import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.amethyst.commons.model.marmotGroups.MarmotGroup
import com.bririria.amethyst.commons.model.nip30CustomEmojis.EmojiPackState
import com.bririria.amethyst.commons.model.nip30CustomEmojis.EmojiSuggestionState
import com.bririria.amethyst.commons.ui.components.rememberLongNotice
import com.bririria.amethyst.commons.ui.components.rememberShortNotice
import com.bririria.amethyst.commons.ui.note.creators.userSuggestions.UserSuggestionState
import com.bririria.amethyst.commons.ui.screen.loggedIn.chats.feed.ChatFeedRowRenderer
import com.bririria.amethyst.commons.ui.screen.loggedIn.chats.marmotGroup.send.PollSheet
import com.bririria.amethyst.commons.ui.screen.loggedIn.chats.marmotGroup.send.PollSuggestions
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.marmot.foundation.appEvents.MarmotPolls
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip19Bech32.Nip19Parser
import com.bririria.quartz.nip19Bech32.entities.NPub
import com.bririria.quartz.utils.TimeUtils
import kotlinx.coroutines.launch

/** The account's Marmot groups: publish a key package, create a group, open one's chat. */
@Composable
fun MarmotGroupsScreen(accountViewModel: AccountViewModel) {
    val groups = accountViewModel.account.marmotGroups
    // Starts the groups collection for this instance; the effect runs again only if the account's
    // collection object changes.
    LaunchedEffect(groups) { groups.start() }
    val all by groups.groups.collectAsState()
    var open by remember { mutableStateOf<String?>(null) }
    // The chat is shown only while the open id is found in the current groups. An id not present
    // yet, such as a just-created group before the flow emits it, keeps the list on screen until
    // the group appears.
    val group = open?.let { all[it] }
    if (group != null) {
        MarmotGroupChat(group, accountViewModel) { open = null }
        // Returning early leaves the rest of the list's state out of composition, so the name and
        // member fields and the admin checkbox start fresh when the chat is closed.
        return
    }
    val scope = rememberCoroutineScope()
    val shortNotice = rememberShortNotice()
    val longNotice = rememberLongNotice()
    val name = remember { TextFieldState() }
    val members = remember { TextFieldState() }
    var membersAreAdmins by remember { mutableStateOf(true) }
    Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Saves the key-package relay list from the outbox and publishes a key package. A short
        // notice confirms success, and any exception becomes a long notice with its message.
        OutlinedButton({
            scope.launch {
                try {
                    saveKeyPackageRelayListFromOutbox(accountViewModel)
                    shortNotice.show("Key package published")
                } catch (e: Exception) {
                    longNotice.show("Could not publish the key package: ${e.message}")
                }
            }
        }, Modifier.testTag("publishKeyPackage")) { Text("Save key-package relays and publish a key package") }
        HorizontalDivider()
        Text("New group")
        OutlinedTextField(state = name, label = { Text("Group name") }, modifier = Modifier.fillMaxWidth().testTag("groupName"))
        OutlinedTextField(state = members, label = { Text("Members (npub or hex, separated by spaces)") }, modifier = Modifier.fillMaxWidth().testTag("groupMembers"))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(membersAreAdmins, { membersAreAdmins = it })
            Text("Members are admins")
        }
        Button({
            scope.launch {
                try {
                    // Tokens are split on spaces, commas and newlines, and blanks are dropped, so
                    // "npub1a, npub1b" gives two tokens. One unreadable token throws and aborts
                    // the whole creation.
                    val keys = members.text.split(' ', ',', '\n').filter { it.isNotBlank() }.map { publicKeyHex(it.trim()) ?: throw IllegalArgumentException("Not a public key: $it") }
                    // The created group's id becomes the open id, so the new chat opens as soon as
                    // the group is in the flow.
                    open = groups.createGroup(name.text.toString(), keys, membersAreAdmins)
                    // The fields are cleared only after creation succeeds; on failure they keep
                    // the input so it can be corrected.
                    name.clearText()
                    members.clearText()
                } catch (e: Exception) {
                    showCreateGroupFailure(longNotice, e)
                }
            }
        }, Modifier.testTag("createGroup")) { Text("Create group") }
        HorizontalDivider()
        if (all.isEmpty()) Text("No groups yet")
        LazyColumn {
            // Rows are sorted by name and keyed by id, so each row keeps its identity across
            // updates.
            items(all.values.sortedBy { it.name }, key = { it.id }) { g ->
                TextButton({ open = g.id }, Modifier.fillMaxWidth()) { Text("${g.name} · ${g.members.size} members") }
            }
        }
    }
}

/** The hex key of an `npub1…` or of 64 hex characters; null otherwise. */
private fun publicKeyHex(text: String): String? =
    (Nip19Parser.uriToRoute(text)?.entity as? NPub)?.hex ?: text.lowercase().takeIf { it.length == 64 && it.all { c -> c in '0'..'9' || c in 'a'..'f' } }

/** One group's chat: members (revoke an admin), relays (copy), the rows, the composer and the poll sheet. */
@Composable
fun MarmotGroupChat(
    group: MarmotGroup,
    accountViewModel: AccountViewModel,
    onBack: () -> Unit,
) {
    val groups = accountViewModel.account.marmotGroups
    val me = accountViewModel.account.pubKey
    // Admin status gates the picture button, Revoke admin and Remove. It is recomputed from the
    // passed group on each composition.
    val iAmAdmin = me in group.admins
    val scope = rememberCoroutineScope()
    val shortNotice = rememberShortNotice()
    val longNotice = rememberLongNotice()
    val clipboard = LocalClipboard.current
    val files = rememberFileBytesAccess()
    val composer = remember { TextFieldState() }
    var pollOpen by remember { mutableStateOf(false) }
    // Built once per view model: the user and emoji suggestion state for the poll sheet.
    val suggestions = remember(accountViewModel) { PollSuggestions(UserSuggestionState(accountViewModel.account) { OkHttpClient() }, EmojiSuggestionState(EmojiPackState(accountViewModel.account))) }
    // Order matters, because the first renderer that claims a note draws it. The text renderer
    // claims every note with an event, so it must stay last; otherwise rows meant for the
    // renderers before it would be drawn as plain text.
    val renderers =
        listOf(
            MarmotSystemRowRenderer(accountViewModel),
            MarmotPollRowRenderer(group, me) { pollId, option -> scope.launch { groups.vote(group.id, pollId, listOf(option)) } },
            MarmotTextRowRenderer(),
        )
    Column(Modifier.fillMaxSize().padding(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onBack) { Text("←") }
            MarmotGroupIcon(rememberMarmotGroupAvatarUrl(null, group.image, accountViewModel, group.admins.toList()), accountViewModel)
            Text(group.name, Modifier.weight(1f))
            if (iAmAdmin) {
                TextButton({
                    scope.launch {
                        try {
                            // A null from the file picker means nothing was chosen, and nothing is
                            // sent; only PNG and JPEG are offered.
                            files.open(listOf("image/png", "image/jpeg"))?.let { groups.setGroupImage(group.id, it) }
                        } catch (e: Exception) {
                            longNotice.show("Could not set the group picture: ${e.message}")
                        }
                    }
                }) { Text("Set picture") }
            }
        }
        group.members.forEach { member ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Falls back to the first 8 hex characters when the user isn't in the cache.
                Text(LocalCache.getUserIfExists(member)?.toBestDisplayName() ?: member.take(8), Modifier.weight(1f))
                if (member in group.admins) Text("admin")
                // Only other admins can be revoked: the user never gets a button against
                // themselves, and non-admin members get none.
                if (iAmAdmin && member != me && member in group.admins) {
                    TextButton({ scope.launch { revokeGroupAdmin(accountViewModel, group.id, GroupMemberInfo(member, true), shortNotice, longNotice) } }, Modifier.testTag("revoke-$member")) { Text("Revoke admin") }
                }
            }
        }
        group.relays.forEach { relay ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(relay.url, Modifier.weight(1f))
                TextButton({ scope.launch { copyRelayUrl(clipboard, relay) } }) { Text("Copy") }
            }
        }
        HorizontalDivider()
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            // Each message event is wrapped in a new Note, loaded with the event and its cached
            // author and remembered per event id, because renderers take notes rather than raw
            // events.
            items(group.messages, key = { it.id }) { event ->
                val note = remember(event.id) { Note(event.id).apply { loadEvent(event, LocalCache.getOrCreateUser(event.pubKey)) } }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A note that no renderer claims leaves an empty column.
                    Column(Modifier.weight(1f)) { renderers.firstOrNull { it.claims(note) }?.Render(note) }
                    // Admins get Remove on every message except poll responses and kind 1210
                    // events.
                    if (iAmAdmin && event.kind != MarmotPolls.KIND_POLL_RESPONSE && event.kind != 1210) {
                        TextButton({ scope.launch { groups.removeMessage(group.id, event.id) } }, Modifier.testTag("remove-${event.id}")) { Text("Remove") }
                    }
                }
            }
        }
        if (pollOpen) {
            // The sheet replaces the composer while it is open. It closes as soon as the poll is
            // handed to a coroutine, without waiting for the send, and a send error arrives later
            // as a long notice.
            PollSheet(suggestions, { TimeUtils.now() }, { pollOpen = false }) { poll ->
                scope.launch { groups.sendPoll(group.id, poll.question, poll.labels, poll.type, poll.endsAt) { error -> scope.launch { longNotice.show("The poll was not sent: $error") } } }
                pollOpen = false
            }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(state = composer, label = { Text("Message") }, modifier = Modifier.weight(1f).testTag("composer"))
                TextButton({ pollOpen = true }, Modifier.testTag("openPoll")) { Text("Poll") }
                Button({
                    // Text that is blank after trimming is ignored; otherwise the field is cleared
                    // at once and the send runs in the background.
                    val text = composer.text.toString().trim()
                    if (text.isNotEmpty()) {
                        composer.clearText()
                        scope.launch { groups.sendText(group.id, text) }
                    }
                }, Modifier.testTag("send")) { Text("Send") }
            }
        }
    }
}

/** The group picture at [url], decrypted with the cipher the account's encryption key cache holds for it; nothing until it loads. */
@Composable
fun MarmotGroupIcon(
    url: String?,
    accountViewModel: AccountViewModel,
) {
    // Keyed on url, so a new url restarts the load; a null url yields null.
    val picture by produceState<ImageBitmap?>(null, url) {
        value =
            url?.let {
                // Download and decoding run on the IO dispatcher. Any failure, whether from the
                // request, decryption or image decoding, is caught and leaves the picture null.
                withContext(Dispatchers.IO) {
                    runCatching {
                        val bytes = OkHttpClient().newCall(Request.Builder().url(it).build()).execute().use { r -> r.body.bytes() }
                        // The bytes are decrypted only when the encryption key cache has an entry
                        // for this url; otherwise they are decoded as downloaded.
                        val plain = accountViewModel.account.encryptionKeyCache.get(it)?.decrypt(bytes) ?: bytes
                        SkiaImage.makeFromEncoded(plain).toComposeImageBitmap()
                    }.getOrNull()
                }
            }
    }
    picture?.let { Image(it, "Group picture", Modifier.size(40.dp).testTag("groupIcon")) }
}

/** A chat message: its author and text. Vote events (1018) are claimed and drawn as nothing: the poll shows them. */
class MarmotTextRowRenderer : ChatFeedRowRenderer {
    /**
     * Claims any note with an event, which is why this renderer must come after the more specific
     * ones.
     */
    override fun claims(note: Note): Boolean = note.event != null

    @Composable
    override fun Render(note: Note) {
        val event = note.event ?: return
        if (event.kind == MarmotPolls.KIND_POLL_RESPONSE) return
        // Uses the cached author's best name, or the first 8 characters of the pubkey.
        Text("${note.author?.toBestDisplayName() ?: event.pubKey.take(8)}: ${event.content}", Modifier.padding(4.dp))
    }
}

/** A poll (kind 1068): its question, each option with its count and a vote button while it is open. */
class MarmotPollRowRenderer(
    private val group: MarmotGroup,
    private val me: String,
    private val onVote: (pollId: String, optionId: String) -> Unit,
) : ChatFeedRowRenderer {
    override fun claims(note: Note): Boolean = note.event?.kind == MarmotPolls.KIND_POLL

    @Composable
    override fun Render(note: Note) {
        val event = note.event ?: return
        // Parsed once per event id; an event that doesn't parse as a poll draws nothing.
        val poll = remember(event.id) { MarmotPolls.parsePoll(event) } ?: return
        // Recomputed on every composition from the whole group message list. tally sorts responses
        // oldest first and builds a map, so a later valid response from the same voter overwrites
        // the earlier one: responses at 10 with {a} and at 20 with {b} count as {b}. Responses
        // that castVote rejects are dropped and never overwrite an earlier one.
        val votes = tally(event.id, poll, group.messages)
        Column(Modifier.padding(4.dp)) {
            Text("Poll: ${poll.question}")
            poll.options.forEach { option ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Counts the voters whose counted selection contains this option; a voter
                    // whose selection holds two options adds one to each.
                    Text("${option.label}: ${votes.count { option.id in it.value }}", Modifier.weight(1f).testTag("tally-${option.label}"))
                    // Vote buttons appear only while the poll is open at composition time. The
                    // label changes to Voted when the user's counted selection includes the
                    // option, and a tap sends that single option.
                    if (poll.isOpen(TimeUtils.now())) TextButton({ onVote(event.id, option.id) }, Modifier.testTag("vote-${option.label}")) { Text(if (votes[me]?.contains(option.id) == true) "Voted" else "Vote") }
                }
            }
        }
    }

    /** The counted selection of each voter: their latest valid response. */
    private fun tally(
        pollId: String,
        poll: MarmotPolls.Definition,
        messages: List<Event>,
    ): Map<String, Set<String>> =
        messages
            .filter { it.kind == MarmotPolls.KIND_POLL_RESPONSE }
            .sortedBy { it.createdAt }
            .mapNotNull { response -> MarmotPolls.castVote(pollId, poll, response)?.let { response.pubKey to it } }
            .toMap()
}
