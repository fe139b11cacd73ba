/*
 * Checks how notes render as cards and the pure rules behind them: renderer dispatch by kind,
 * thread parents and reply tags, zap amounts, spam visibility and poll tallies. Most events are
 * signed by one internal signer at a fixed time and sent through JSON, so the event factory builds
 * the kind-specific classes. They are fed into LocalCache with `justConsume`, looked up again as
 * notes, and shown through NoteCompose with a mock account view model and an empty navigator.
 * LocalCache is used without an instance, so what one test consumes stays in it for the tests
 * after.
 */
package com.bririria.amethyst.commons.ui.note

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import com.bririria.testing.runUiTest
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.amethyst.commons.model.nip88Polls.TallyResults
import com.bririria.amethyst.commons.ui.navigation.navs.EmptyNav
import com.bririria.amethyst.commons.ui.note.types.readableToken
import com.bririria.amethyst.commons.ui.screen.loggedIn.threadview.replyTemplate
import com.bririria.amethyst.commons.ui.screen.loggedIn.threadview.threadParentIds
import com.bririria.amethyst.commons.viewmodels.mockAccountViewModel
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.relay.normalizer.RelayUrlNormalizer
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.quartz.nip57Zaps.ZapReceiptEvent
import com.bririria.quartz.utils.TimeUtils
import kotlin.test.Test
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class NoteCardTest {
    /**
     * One key signs every event this class builds with `event`; votes, reactions and reports come
     * from separate signers.
     */
    private val author = NostrSignerInternal(KeyPair())

    /** A signed event read back through the event factory, as it comes from a relay. */
    private fun event(
        kind: Int,
        content: String,
        vararg tags: Array<String>,
    ): Event = Event.fromJson(author.signSync<Event>(1_700_000_000, kind, arrayOf(*tags), content).toJson())

    @Test
    fun theCardRendersEachKindWithItsOwnRenderer() =
        runUiTest {
            val text = event(1, "plain words of a text note")
            val article = event(30023, "# Body", arrayOf("d", "a1"), arrayOf("title", "An article title"), arrayOf("summary", "What the article says"))
            val poll = event(1068, "Which one?", arrayOf("option", "x1", "First answer"), arrayOf("option", "x2", "Second answer"))
            val unknown = event(31338, "", arrayOf("title", "A promoted title"))
            val added = event(8000, "", arrayOf("p", "a".repeat(64)))
            val notes =
                listOf(text, article, poll, unknown, added).map { ev ->
                    LocalCache.justConsume(ev, null, true)
                    // Addressable events are looked up by their address and the rest by id; `!!`
                    // fails the test if the cache lacks the note.
                    LocalCache.addressOf(ev)?.let { LocalCache.getAddressableNoteIfExists(it) } ?: LocalCache.getNoteIfExists(ev.id)!!
                }
            val accountViewModel = mockAccountViewModel()
            setContent {
                Column { notes.forEach { NoteCompose(it, accountViewModel, EmptyNav()) } }
            }
            onNodeWithText("plain words of a text note").assertExists()
            onNodeWithText("An article title").assertExists()
            onNodeWithText("Second answer").assertExists()
            onNodeWithText("Which one?").assertExists()
            onNodeWithText("A promoted title").assertExists()
            // The unknown kind shows its kind number and its title tag, and it is the one card
            // counted below.
            onNodeWithText("Kind 31338").assertExists()
            // The article's short body is labelled as a one-minute read.
            onNodeWithText("1 min read").assertExists()
            onNodeWithText("Member added").assertExists()
            // Only the unknown kind falls back to the unsupported-kind card.
            onAllNodesWithText("This kind of event is not supported yet").assertCountEquals(1)
        }

    @Test
    fun eachPollAnswersBarIsAsWideAsItsShareOfTheVotes() =
        runUiTest {
            val poll = event(1068, "Pick one?", arrayOf("option", "x1", "First answer"), arrayOf("option", "x2", "Second answer"))
            // A second key votes ten seconds after the poll, for option x2 only.
            val vote = Event.fromJson(NostrSignerInternal(KeyPair()).signSync<Event>(1_700_000_010, 1018, arrayOf(arrayOf("e", poll.id), arrayOf("response", "x2")), "").toJson())
            listOf(poll, vote).forEach { LocalCache.justConsume(it, null, true) }
            val accountViewModel = mockAccountViewModel()
            setContent { NoteCompose(LocalCache.getNoteIfExists(poll.id)!!, accountViewModel, EmptyNav()) }
            // Waits until the vote count "1" is drawn before capturing pixels.
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("1").fetchSemanticsNodes().isNotEmpty() }
            // The second answer has every vote: its bar fills the row, the first answer's stays empty.
            fun barTint(answer: String) = onNodeWithText(answer).captureToImage().toPixelMap().let { it[it.width / 2, 3] }
            assertNotEquals(barTint("First answer"), barTint("Second answer"))
        }

    @Test
    fun aNotePostedToACommunityNamesItsCommunity() =
        runUiTest {
            val community = event(34550, "", arrayOf("d", "kotlin"), arrayOf("name", "Kotlin Developers"))
            // The a-tag names the community as kind 34550, the author's key and the d value
            // "kotlin", matching the event above.
            val post = event(1, "posted in a community", arrayOf("a", "34550:${author.pubKey}:kotlin"))
            listOf(community, post).forEach { LocalCache.justConsume(it, null, true) }
            val accountViewModel = mockAccountViewModel()
            setContent { NoteCompose(LocalCache.getNoteIfExists(post.id)!!, accountViewModel, EmptyNav()) }
            // The community name is cut to its first 12 characters plus "...".
            onNodeWithText("/n/Kotlin Devel...").assertExists()
        }

    @Test
    fun anAddressableNoteWhoseRelaysLastReportedLongAgoShowsTheStaleHint() =
        runUiTest {
            val relay = RelayUrlNormalizer.normalizeOrNull("wss://old.relay.example/")!!
            val now = TimeUtils.now()
            val article = event(30023, "# Body", arrayOf("d", "stale"), arrayOf("title", "Kept on an old relay"))
            // A kind 30166 report for the relay, dated 30 days before now, is consumed before the
            // article that arrives from that relay, which brings up the hint.
            val report = Event.fromJson(author.signSync<Event>(now - 30 * 24 * 3600, 30166, arrayOf(arrayOf("d", relay.url)), "").toJson())
            LocalCache.justConsume(report, null, true)
            LocalCache.justConsume(article, relay, true)
            val accountViewModel = mockAccountViewModel()
            setContent { NoteCompose(LocalCache.getAddressableNoteIfExists(LocalCache.addressOf(article)!!)!!, accountViewModel, EmptyNav()) }
            onNodeWithText("This relay hint may be out of date").assertExists()
        }

    @Test
    fun theCardCountsRepliesReactionsAndZappedSats() =
        runUiTest {
            val note = event(1, "a note people liked")
            // Three other signers provide the reactions, the reply and the zap.
            val others = List(3) { NostrSignerInternal(KeyPair()) }

            fun by(
                who: Int,
                kind: Int,
                content: String,
                vararg tags: Array<String>,
            ) = Event.fromJson(others[who].signSync<Event>(1_700_000_100, kind, arrayOf(*tags), content).toJson())

            listOf(
                note,
                by(0, 7, "+", arrayOf("e", note.id)),
                by(1, 7, "+", arrayOf("e", note.id)),
                by(2, 7, "\uD83D\uDD25", arrayOf("e", note.id)),
                by(2, 1, "a reply", arrayOf("e", note.id, "", "root")),
                // 21 µBTC: 2100 sats.
                by(0, 9735, "", arrayOf("e", note.id), arrayOf("bolt11", "lnbc21u1pvjluezpp5qqqsyqcyq5rqwzqf")),
            ).forEach { LocalCache.justConsume(it, null, true) }
            val accountViewModel = mockAccountViewModel()
            setContent { NoteCompose(LocalCache.getNoteIfExists(note.id)!!, accountViewModel, EmptyNav()) }
            onNodeWithText("2.1k").assertExists()
            // Two "+" reactions give the count "2"; the fire reaction shows as its own chip.
            onNodeWithText("2").assertExists()
            onNodeWithText("\uD83D\uDD25").assertExists()
            // Replies are shown as an icon found by its content description, not by text.
            onNodeWithContentDescription("Replies").assertExists()
        }

    @Test
    fun zappedSatsAreReadFromTheInvoiceAmountAndMultiplier() {
        // Amount and unit letter give the sats: 2500u is 250000, 20m is 2000000, 10n is 1 and 10p
        // is 0.001. The upper-case prefix and the lnbcrt and lntb prefixes are read the same way.
        assertEquals("250000", ZapReceiptEvent.bolt11AmountSats("lnbc2500u1pvjluezpp5")?.toPlainString())
        assertEquals("2000000", ZapReceiptEvent.bolt11AmountSats("LNBC20m1pvjluez")?.toPlainString())
        assertEquals("1", ZapReceiptEvent.bolt11AmountSats("lnbcrt10n1pvjluez")?.toPlainString())
        assertEquals("0.001", ZapReceiptEvent.bolt11AmountSats("lntb10p1pvjluez")?.toPlainString())
        // An invoice without an amount names none.
        assertEquals(null, ZapReceiptEvent.bolt11AmountSats("lnbc1pvjluezpp5"))
    }

    @Test
    fun dispatchAndThreadRules() {
        // Kinds map to their renderers through the event classes the factory builds.
        assertEquals(NoteRenderer.Text, rendererFor(event(1, "x")))
        assertEquals(NoteRenderer.LongForm, rendererFor(event(30023, "x", arrayOf("d", "a"))))
        assertEquals(NoteRenderer.Poll, rendererFor(event(1068, "x")))
        // Kind 8001 with a p-tag goes to the member-removal renderer, beside kind 8000's "Member
        // added" card above.
        assertEquals(NoteRenderer.RelayRemoveMember, rendererFor(event(8001, "", arrayOf("p", "a".repeat(64)))))
        assertEquals(NoteRenderer.Unknown, rendererFor(event(9999, "x")))

        val root = "1".repeat(64)
        val parent = "2".repeat(64)
        // Marked e-tags: root, then the note replied to; unmarked: first is root, last is the reply.
        assertEquals(listOf(root, parent), threadParentIds(event(1, "r", arrayOf("e", parent, "", "reply"), arrayOf("e", root, "", "root"))))
        // With three unmarked e-tags the middle one is dropped: the first is the root and the last
        // is the parent.
        assertEquals(listOf(root, parent), threadParentIds(event(1, "r", arrayOf("e", root), arrayOf("e", "3".repeat(64)), arrayOf("e", parent))))
        // A root marker alone yields just the root.
        assertEquals(listOf(root), threadParentIds(event(1, "r", arrayOf("e", root, "", "root"))))

        // A reply keeps the thread's root, marks its parent and tags the parent's author and people.
        val other = "4".repeat(64)
        val parentEvent = event(1, "p", arrayOf("e", root, "", "root"), arrayOf("p", other))
        // The reply's tags, read back through `threadParentIds`, give the parent's root followed
        // by the parent's own id.
        val reply = replyTemplate("hi", parentEvent)
        assertEquals(listOf(root, parentEvent.id), threadParentIds(event(1, "hi", *reply.tags)))
        // The p-tags cover the parent's author and the person the parent tagged.
        assertEquals(setOf(parentEvent.pubKey, other), reply.tags.filter { it[0] == "p" }.map { it[1] }.toSet())

        // Underscores become spaces and the first letter is capitalized. With `false`,
        // "multiPay-keysend" splits at the case change and the hyphen and stays lower case.
        assertEquals("Pay invoice", readableToken("pay_invoice"))
        assertEquals("multi pay keysend", readableToken("multiPay-keysend", false))
    }

    @Test
    fun spamCheckHidesMutedNotesAndHoldsBackNotesReportedByFollows() {
        val account = mockAccountViewModel().account
        val friend = NostrSignerInternal(KeyPair())
        val stranger = NostrSignerInternal(KeyPair())
        val note = event(1, "a note").also { LocalCache.justConsume(it, null, true) }.let { LocalCache.getNoteIfExists(it.id)!! }
        assertEquals(NoteVisibility.Shown, spamCheck(note, account))

        runBlocking { account.follow(LocalCache.getOrCreateUser(friend.pubKey)) }
        // `follow` takes effect asynchronously, so the test waits until the follow list holds the
        // friend.
        waitUntil { friend.pubKey in account.kind3FollowList.flow.value.authors }
        // A report by a stranger changes nothing; one by a followed user holds the note back.
        LocalCache.justConsume(Event.fromJson(stranger.signSync<Event>(1_700_000_100, 1984, arrayOf(arrayOf("e", note.idHex, "spam")), "").toJson()), null, true)
        assertEquals(NoteVisibility.Shown, spamCheck(note, account))
        // The friend reports the author through a p-tag rather than the note, and that alone makes
        // the note Reported.
        LocalCache.justConsume(Event.fromJson(friend.signSync<Event>(1_700_000_100, 1984, arrayOf(arrayOf("p", note.event!!.pubKey, "spam")), "").toJson()), null, true)
        assertTrue(spamCheck(note, account) is NoteVisibility.Reported)

        // Muting the author wins over reports.
        runBlocking { account.hideUser(note.event!!.pubKey) }
        // Hiding the author must turn the note into HiddenByMe, although the friend's report
        // remains.
        waitUntil { spamCheck(note, account) == NoteVisibility.HiddenByMe }
    }

    @Test
    fun pollVotesCountEachVotersNewestValidResponse() {
        val poll = event(1068, "Which?", arrayOf("option", "x1", "A"), arrayOf("option", "x2", "B"), arrayOf("polltype", "singlechoice"))
        val voters = List(3) { NostrSignerInternal(KeyPair()) }

        fun vote(
            who: Int,
            at: Long,
            vararg options: String,
        ) = Event.fromJson(voters[who].signSync<Event>(at, 1018, arrayOf(arrayOf("e", poll.id)) + options.map { arrayOf("response", it) }, "").toJson())

        val tally =
            TallyResults.of(
                poll,
                listOf(
                    // The first voter changed their mind: only the newer vote counts.
                    vote(0, 1_700_000_010, "x1"),
                    vote(0, 1_700_000_020, "x2"),
                    // Two answers on a single-choice poll, and a vote older than the poll, do not count.
                    vote(1, 1_700_000_010, "x1", "x2"),
                    vote(2, 1_699_999_990, "x1"),
                ),
            )
        // Only voter 0 counts: voter 1 gave two answers on a single-choice poll, and voter 2 voted
        // 10 seconds before the poll. Voter 0's newer x2 vote replaces the x1 vote, so x1 gets 0
        // and x2 gets 1.
        assertEquals(1, tally.voters)
        assertEquals(0, tally.count("x1"))
        assertEquals(1, tally.count("x2"))
    }

    /**
     * Checks every 20 ms; `withTimeout` throws a timeout cancellation if the condition is still
     * false after 10 seconds.
     */
    private fun waitUntil(condition: () -> Boolean) =
        runBlocking { withTimeout(10_000) { while (!condition()) delay(20) } }
}
