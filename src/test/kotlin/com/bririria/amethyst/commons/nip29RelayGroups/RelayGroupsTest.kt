/*
 * Exercises relay-based groups end to end against a LocalRelay started with groups on, on a free
 * local port. Each live test builds accounts that share one NostrClient and one supervisor scope,
 * acts through Account methods or the Compose screens, and then checks the result by querying the
 * relay's stored events, reading its log, or reading the shared LocalCache. Because the relay and
 * the accounts work asynchronously, almost every check polls through eventually or waitUntil
 * rather than reading once. Teardown always runs in the same order in finally. The last test needs
 * no relay: it hands signed group lists straight to the migration detector.
 */
package com.bririria.amethyst.commons.nip29RelayGroups

import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.model.AccountSettings
import com.bririria.amethyst.commons.model.buzz.ChannelClassification
import com.bririria.amethyst.commons.model.buzz.classifyBuzzChannel
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.amethyst.commons.model.nip29RelayGroups.RelayGroupMigrationDetector
import com.bririria.quartz.buzz.workspace.buzzParticipants
import com.bririria.quartz.buzz.workspace.isBuzzDm
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.relay.client.NostrClient
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.relay.normalizer.RelayUrlNormalizer
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.quartz.nip29RelayGroups.GroupId
import com.bririria.quartz.nip29RelayGroups.metadata.GroupMetadataEvent
import com.bririria.quartz.nip51Lists.simpleGroupList.SimpleGroupListEvent
import com.bririria.stubs.relay.LocalRelay
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import com.bririria.amethyst.commons.model.navigation.Route
import com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.relayGroup.RelayGroupChannelListScreen
import com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.relayGroup.RelayGroupChannelScreen
import com.bririria.amethyst.commons.notices.ActionFailed
import com.bririria.amethyst.commons.notices.UserNotice
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.amethyst.desktop.ui.AppNavigator
import com.bririria.testing.runUiTest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.util.Collections
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class RelayGroupsTest {
    /**
     * Polls read every 50 ms until it returns non-null and returns that value; after 10 s
     * withTimeout throws and the test fails. Callers turn "not yet" into null with firstOrNull or
     * takeIf, so a condition such as "exactly two messages" keeps polling until it holds.
     */
    private fun <T> eventually(read: () -> T?): T = runBlocking { withTimeout(10_000) { var v = read(); while (v == null) { delay(50); v = read() }; v } }

    @Test
    fun aCreatesAGroupBJoinsBothChatARenamesItAndRegistersAnInviteCode() {
        // The relay appends from its own threads while the test reads, so the list is synchronized
        // and every check reads a toList() copy rather than the live list.
        val log = Collections.synchronizedList(ArrayList<String>())
        // The relay's log lines are the only place where refusals such as "not a member" or "only
        // admins" are visible, so this test keeps them.
        val relay = LocalRelay(log = { log.add(it) }, groups = true).startAndWait()
        // boundPort is read only after startAndWait returns. A URL the normalizer can't parse
        // gives null, and !! makes the test fail at this line.
        val url = RelayUrlNormalizer.normalizeOrNull("ws://127.0.0.1:${relay.boundPort}")!!
        val client = NostrClient()
        // SupervisorJob keeps one failing child coroutine from cancelling the others that run in
        // the accounts.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        // Each call makes a fresh key pair whose only relay is the local one. All accounts share
        // the client and the scope, so the finally block closes them for all accounts at once.
        fun account() = KeyPair().let { Account(AccountSettings(it, setOf(url)), NostrSignerInternal(it), client, scope) }
        try {
            val a = account()
            val b = account()
            // The returned GroupId carries the id that later filters use as the d tag of metadata
            // and the h tag of messages.
            val groupId = runBlocking { a.createRelayGroup(url, "Kotlin", closed = false) }
            // The metadata event is signed by the relay itself, not by a; the next line checks it
            // against relay.groupSigner.
            val metadata = eventually { relay.query(listOf(Filter(kinds = listOf(GroupMetadataEvent.KIND), tags = mapOf("d" to listOf(groupId.id))))).firstOrNull() }
            assertEquals(relay.groupSigner.pubKey, metadata.pubKey)
            // Waits until a's own group list is stored on the relay; the value is not used.
            eventually { relay.query(listOf(Filter(kinds = listOf(SimpleGroupListEvent.KIND), authors = listOf(a.pubKey)))).firstOrNull() }

            // LocalCache is shared by the accounts, so this channel object is the one that account
            // calls update; the check on channel.notes relies on that.
            val channel = LocalCache.getOrCreateRelayGroupChannel(groupId)
            // B is no member yet: the relay refuses B's message, then takes it once B joined.
            runBlocking { b.sendRelayGroupMessage(channel, "too early") }
            // The refusal appears only in the relay log; the rejected message is never stored.
            eventually { log.toList().firstOrNull { "not a member of group ${groupId.id}" in it } }
            runBlocking { b.follow(channel) }
            // follow returns before the relay has processed the join, so the test waits for the
            // relay's log line before sending again.
            eventually { log.toList().firstOrNull { "${b.pubKey} joined" in it } }
            runBlocking { b.sendRelayGroupMessage(channel, "hi from B") }
            runBlocking { a.sendRelayGroupMessage(channel, "hi from A") }
            // Kind 9 messages carrying the group's h tag. takeIf keeps polling until exactly two
            // are stored, so if the refused "too early" message had been kept, the count would
            // stay at three and the wait would time out.
            val kept = eventually { relay.query(listOf(Filter(kinds = listOf(9), tags = mapOf("h" to listOf(groupId.id))))).takeIf { it.size == 2 } }
            assertEquals(setOf("hi from A", "hi from B"), kept.map { it.content }.toSet())
            // The messages are also expected in the cache channel, not only on the relay.
            assertTrue(channel.notes.values.mapNotNull { it.event?.content }.containsAll(listOf("hi from A", "hi from B")))

            runBlocking { a.editRelayGroupMetadata(channel, "Kotlin people", "about Kotlin") }
            // first() is safe here because metadata already exists. The test polls until the
            // relay's replacement metadata carries the new name.
            eventually { (relay.query(listOf(Filter(kinds = listOf(GroupMetadataEvent.KIND), tags = mapOf("d" to listOf(groupId.id))))).first() as GroupMetadataEvent).takeIf { it.name() == "Kotlin people" } }
            // Only admins may rename.
            runBlocking { b.editRelayGroupMetadata(channel, "B's group", "") }
            // Only the log refusal is checked; the stored name is not read again after b's
            // attempt.
            eventually { log.toList().firstOrNull { "only admins of ${groupId.id}" in it } }

            // a, as creator, registers the invite code with the relay; success is read from the
            // log.
            runBlocking { a.createRelayGroupInvite(channel, "c0ffee") }
            eventually { log.toList().firstOrNull { "invite code c0ffee registered" in it } }
        } finally {
            // Cancel the accounts' coroutines first, then close the shared client, then stop the
            // relay with a 1000 ms grace period.
            scope.cancel()
            client.close()
            relay.stop(1000)
        }
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun aGroupMessageTogglesTheUsersReactionChipAndASwipedReplyRaisesItsMinichatCount() {
        // The log is discarded; this test reads the relay only through query.
        val relay = LocalRelay(log = {}, groups = true).startAndWait()
        val url = RelayUrlNormalizer.normalizeOrNull("ws://127.0.0.1:${relay.boundPort}")!!
        val client = NostrClient()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        fun account() = KeyPair().let { Account(AccountSettings(it, setOf(url)), NostrSignerInternal(it), client, scope) }
        try {
            val a = account()
            val b = account()
            val groupId = runBlocking { a.createRelayGroup(url, "Chips", closed = false) }
            val channel = LocalCache.getOrCreateRelayGroupChannel(groupId)
            runBlocking { b.follow(channel) }
            // Waits until the relay's members event (MEMBERS_KIND) has a tag whose second entry is
            // b's key. Sending before that point would be refused, as in the first test.
            eventually { relay.query(listOf(Filter(kinds = listOf(GroupMetadataEvent.MEMBERS_KIND), tags = mapOf("d" to listOf(groupId.id))))).firstOrNull()?.takeIf { m -> m.tags.any { it.size > 1 && it[1] == b.pubKey } } }
            // The returned event's id names both the cache note and the row's test tag.
            val hello = runBlocking { b.sendRelayGroupMessage(channel, "who is here?") }
            val note = LocalCache.getOrCreateNote(hello.id)
            // The navigator records where the screen navigates; nav.current is read after the UI
            // block ends.
            val nav = AppNavigator(scope)
            runUiTest {
                // The screen is shown as a, with the group id and the relay URL passed as plain
                // strings.
                setContent { RelayGroupChannelScreen(groupId.id, url.url, AccountViewModel(a), nav) }
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("who is here?").fetchSemanticsNodes().isNotEmpty() }
                // b reacts outside the UI, so a's screen only shows the chip after the reaction
                // comes back through the relay.
                AccountViewModel(b).reactToOrDelete(note, "🔥")
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("🔥").fetchSemanticsNodes().isNotEmpty() }
                // A's tap joins B's reaction; a second tap deletes A's instead of adding one.
                onNodeWithText("🔥").performClick()
                // The chip's count "2" means a's reaction joined b's. This wait assumes that no
                // other node shows the text "2".
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("2").fetchSemanticsNodes().isNotEmpty() }
                onNodeWithText("🔥").performClick()
                // After the second tap the count drops from 2, because a's reaction is removed
                // with a kind 5 deletion rather than answered with another reaction.
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("2").fetchSemanticsNodes().isEmpty() }
                // The swipe runs across nearly the row's full width, 10 px in from each edge,
                // which marks the message as the reply target.
                onNodeWithTag("group_row_${hello.id}").performTouchInput { swipeRight(startX = left + 10f, endX = right - 10f) }
                onNodeWithTag("chat_reply_target").assertExists()
                onNodeWithTag("chat_input").performTextInput("me")
                onNodeWithTag("chat_send").performClick()
                // The reply from a raises the original message's count to "1 reply".
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("1 reply").fetchSemanticsNodes().isNotEmpty() }
                onNodeWithText("1 reply").performClick()
            }
            // Tapping the count navigates to the minichat keyed by the replied-to message's id.
            assertEquals(Route.ChatMinichat(hello.id), nav.current)
            // The reaction, its deletion and the reply went to the group's relay with its h tag.
            val sent = relay.query(listOf(Filter(authors = listOf(a.pubKey), kinds = listOf(5, 7, 9), tags = mapOf("h" to listOf(groupId.id)))))
            // Exactly one deletion, one reaction and one reply from a must carry the h tag; a
            // second reaction or a missing tag changes this sorted list.
            assertEquals(listOf(5, 7, 9), sent.map { it.kind }.sorted())
        } finally {
            scope.cancel()
            client.close()
            relay.stop(1000)
        }
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun aJoinTheRelayRefusesShowsItsReasonAndLeavesTheGroupsListAsItWas() {
        val relay = LocalRelay(log = {}, groups = true).startAndWait()
        val url = RelayUrlNormalizer.normalizeOrNull("ws://127.0.0.1:${relay.boundPort}")!!
        val client = NostrClient()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        fun account() = KeyPair().let { Account(AccountSettings(it, setOf(url)), NostrSignerInternal(it), client, scope) }
        try {
            val a = account()
            // b is wrapped in a view model so that the list screen and the notices flow are both
            // available.
            val b = AccountViewModel(account())
            // closed = true makes the relay refuse joins that come without an invite code.
            runBlocking { a.createRelayGroup(url, "Closed", closed = true) }
            val notices = Collections.synchronizedList(ArrayList<UserNotice>())
            // UNDISPATCHED runs the collector until its first suspension before launch returns, so
            // it is already collecting when the screen is shown and the Join button is clicked.
            scope.launch(start = CoroutineStart.UNDISPATCHED) { b.notices.collect { notices.add(it) } }
            runUiTest {
                setContent { RelayGroupChannelListScreen(url.url, b, AppNavigator(scope)) }
                // The list screen shows the relay's groups, each with a Join button.
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Join").fetchSemanticsNodes().isNotEmpty() }
                onNodeWithText("Join").performClick()
                // The UI block ends once any notice arrives; the checks below then expect exactly
                // one.
                waitUntil(timeoutMillis = 10_000) { notices.isNotEmpty() }
            }
            // single() also fails if more than one notice arrived. The cause's message carries the
            // relay's reason for refusing.
            assertTrue("an invite code is needed" in (notices.single() as ActionFailed).cause.message!!)
            // After the refusal the account's group ids stay empty, so a failed join leaves no
            // entry behind.
            assertEquals(emptySet(), b.account.relayGroupList.liveRelayGroupIds.value)
        } finally {
            scope.cancel()
            client.close()
            relay.stop(1000)
        }
    }

    @Test
    fun aBuzzDmIsAClosedGroupOfBothFlaggedDm() {
        val relay = LocalRelay(log = {}, groups = true).startAndWait()
        val url = RelayUrlNormalizer.normalizeOrNull("ws://127.0.0.1:${relay.boundPort}")!!
        val client = NostrClient()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        try {
            val keys = KeyPair()
            val a = Account(AccountSettings(keys, setOf(url)), NostrSignerInternal(keys), client, scope)
            // Only the other party's public key is needed; it has no account here.
            val other = NostrSignerInternal(KeyPair()).pubKey
            val groupId = runBlocking { a.createBuzzDm(url, other) }
            // The cast keeps a missing event as null, so eventually keeps polling instead of
            // failing on the cast.
            val meta = eventually { relay.query(listOf(Filter(kinds = listOf(GroupMetadataEvent.KIND), tags = mapOf("d" to listOf(groupId.id))))).firstOrNull() as GroupMetadataEvent? }
            assertTrue(isBuzzDm(meta))
            assertTrue(meta.isClosed())
            // The participants read from the metadata are exactly the creator and the other key,
            // in any order.
            assertEquals(setOf(a.pubKey, other), meta.buzzParticipants().toSet())
            // A plain group is no DM.
            val plain = runBlocking { a.createRelayGroup(url, "plain", closed = false) }
            val plainMeta = eventually { relay.query(listOf(Filter(kinds = listOf(GroupMetadataEvent.KIND), tags = mapOf("d" to listOf(plain.id))))).firstOrNull() }
            assertTrue(!isBuzzDm(plainMeta))
            // The cache classifies a channel by the metadata its relay served, else by what is known.
            LocalCache.justConsume(meta, url, true)
            LocalCache.justConsume(plainMeta, url, true)
            assertEquals(ChannelClassification.DM, classifyBuzzChannel(LocalCache, groupId.id, url))
            assertEquals(ChannelClassification.NAMED, classifyBuzzChannel(LocalCache, plain.id, url))
            // An id with no metadata in the cache gives UNKNOWN.
            assertEquals(ChannelClassification.UNKNOWN, classifyBuzzChannel(LocalCache, "nothing", url))
            // The optional map of already known classifications decides the result when the cache
            // has no metadata for the id.
            assertEquals(ChannelClassification.DM, classifyBuzzChannel(LocalCache, "nothing", url, mapOf("nothing" to ChannelClassification.DM)))
        } finally {
            scope.cancel()
            client.close()
            relay.stop(1000)
        }
    }

    @Test
    fun theMigrationDetectorOffersTheRelayAdminsOrFollowsListTheGroupOn() {
        // These ports are never dialled; the URLs only serve as values in group ids.
        val old = RelayUrlNormalizer.normalizeOrNull("ws://127.0.0.1:1111")!!
        val new = RelayUrlNormalizer.normalizeOrNull("ws://127.0.0.1:2222")!!
        val other = RelayUrlNormalizer.normalizeOrNull("ws://127.0.0.1:3333")!!
        // The group as the user knows it: id g1 on the old relay.
        val group = GroupId("g1", old)
        val admin = KeyPair()
        val friend = KeyPair()
        val stranger = KeyPair()
        val me = KeyPair()
        // Signs a group list at created_at 1000 synchronously, taking only the tags built from the
        // given groups, with empty content.
        fun list(
            keys: KeyPair,
            vararg groups: GroupId,
        ) = NostrSignerInternal(keys).signSync<SimpleGroupListEvent>(1000, SimpleGroupListEvent.KIND, SimpleGroupListEvent.build(groups.toList()).tags, "")
        val adminHex = NostrSignerInternal(admin).pubKey
        val friendHex = NostrSignerInternal(friend).pubKey
        // The admin lists g1 only on the new relay, the friend lists it on the old and on the
        // other relay, and the stranger and the user list it only on the other relay.
        val lists =
            listOf(
                list(admin, GroupId("g1", new)),
                list(friend, group, GroupId("g1", other)),
                list(stranger, GroupId("g1", other)),
                list(me, GroupId("g1", other)),
            )
        // Arguments: the group, all lists, the admin keys, the followed keys, and the user's own
        // key.
        val offers = RelayGroupMigrationDetector.detect(group, lists, setOf(adminHex), setOf(friendHex), NostrSignerInternal(me).pubKey)
        assertEquals(listOf(new, other), offers.map { it.relay })
        assertEquals(listOf(adminHex), offers[0].admins)
        // The admin dropped the old relay: a move. The friend still lists it there: a fork.
        assertTrue(offers[0].looksLikeMove)
        assertEquals(listOf(friendHex), offers[1].friends)
        // The friend still lists the old relay, so the other relay counts as a fork and not a
        // move.
        assertTrue(!offers[1].looksLikeMove)
        // Dropping the admin's and the friend's lists leaves only the stranger's and the user's,
        // which yields no offers.
        assertEquals(emptyList(), RelayGroupMigrationDetector.detect(group, lists.drop(2), setOf(adminHex), setOf(friendHex), NostrSignerInternal(me).pubKey))
    }
}
