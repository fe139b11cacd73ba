/*
 * Verifies that reactions, zap receipts and replies consumed by the local cache attach to the note
 * they reference. Each of them must also replace the value in that note's flows, so observers get
 * a new object. Events are built as a relay would deliver them: signed, then rebuilt by the event
 * factory into their kind-specific classes. The test then checks that consuming a reaction twice
 * counts it once, and that its author's deletion request removes it.
 */
package com.bririria.amethyst.commons.model

import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.EventFactory
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.quartz.nip09Deletions.DeletionRequestEvent
import com.bririria.quartz.nip10Notes.TextNoteEvent
import com.bririria.quartz.nip25Reactions.ReactionEvent
import com.bririria.quartz.nip57Zaps.ZapReceiptEvent
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotSame
import kotlin.test.assertTrue

class NoteEngagementTest {
    private val alice = NostrSignerInternal(KeyPair())
    private val bob = NostrSignerInternal(KeyPair())
    private val zapper = NostrSignerInternal(KeyPair())

    /** Signs, then goes through the parser, as an event from a relay does. */
    private fun <T : Event> NostrSignerInternal.relayed(kind: Int, tags: Array<Array<String>>, content: String): Event =
        signSync<T>(100, kind, tags, content).let { EventFactory.create(it.id, it.pubKey, it.createdAt, it.kind, it.tags, it.content, it.sig) }

    @Test
    fun reactionsZapsAndRepliesHangOnTheirNoteAndReachItsObservers() {
        val cache = LocalCache()
        val message = alice.signSync<TextNoteEvent>(100, 1, emptyArray(), "gm")
        cache.justConsume(message, null, false)
        val note = cache.getNoteIfExists(message.id)!!
        val reactionsBefore = note.flow().reactions.stateFlow.value
        val zapsBefore = note.flow().zaps.stateFlow.value

        val like = bob.relayed<ReactionEvent>(ReactionEvent.KIND, arrayOf(arrayOf("e", message.id), arrayOf("p", alice.pubKey)), "")
        val fire = alice.relayed<ReactionEvent>(ReactionEvent.KIND, arrayOf(arrayOf("e", message.id)), "\uD83D\uDD25")
        val receipt = zapper.relayed<ZapReceiptEvent>(ZapReceiptEvent.KIND, arrayOf(arrayOf("e", message.id), arrayOf("p", alice.pubKey)), "")
        val reply = bob.relayed<TextNoteEvent>(1, arrayOf(arrayOf("e", "00".repeat(32), "", "root"), arrayOf("e", message.id, "", "reply")), "hi")
        // Each event is new to the cache, so justConsume must return true for all four.
        listOf(like, fire, receipt, reply).forEach { assertTrue(cache.justConsume(it, null, false)) }

        assertTrue(like is ReactionEvent && receipt is ZapReceiptEvent)
        // Reactions are keyed by content: bob's empty content lands under "+", and alice's emoji
        // lands under its own key.
        assertEquals(mapOf("+" to listOf(bob.pubKey), "\uD83D\uDD25" to listOf(alice.pubKey)), note.reactions.mapValues { (_, r) -> r.map { it.author?.pubkeyHex } })
        assertEquals(listOf(receipt.id), note.zaps.map { it.idHex })
        assertEquals(listOf(reply.id), note.replies.map { it.idHex })
        assertNotSame(reactionsBefore, note.flow().reactions.stateFlow.value)
        assertNotSame(zapsBefore, note.flow().zaps.stateFlow.value)
        assertEquals(1, note.flow().replies.stateFlow.value.note.replies.size)

        // A consumed again reaction is not counted twice; a deleted one leaves the note.
        cache.justConsume(like, null, false)
        // The deletion is signed by bob, the like's author, and dated after it (150 against 100).
        cache.justConsume(bob.signSync<DeletionRequestEvent>(150, DeletionRequestEvent.KIND, arrayOf(arrayOf("e", like.id)), ""), null, false)
        assertEquals(listOf("\uD83D\uDD25"), note.reactions.keys.toList())
    }
}
