/*
 * Checks the building blocks of the Cordn client: the room-state and echo-state codecs and the TLS
 * reader under them, the annotation index, the group join rules and cordn: link parsing. The
 * annotation index folds edits, reactions, pins and deletes over a message log. message takes each
 * new message's time and log position from the shared cursor, so list order is log order.
 */
package com.bririria.cordn

import com.bririria.cordn.client.CordnGroupState
import com.bririria.cordn.client.CordnJoinRules
import com.bririria.cordn.client.CordnLinkInspection
import com.bririria.cordn.client.CordnRoomState
import com.bririria.cordn.client.CordnRoomStateCodec
import com.bririria.cordn.client.EchoStateCodec
import com.bririria.cordn.sync.EchoState
import com.bririria.cordn.sync.PendingEpochOperation
import com.bririria.mls.codec.TlsReader
import com.bririria.mls.codec.TlsWriter
import com.bririria.quartz.cordn.spec00Coordinator.JoinRequest
import com.bririria.quartz.cordn.spec01GroupMetadata.CordnGroupMetadata
import com.bririria.quartz.cordn.spec02Envelopes.CordnAnnotationIndex
import com.bririria.quartz.cordn.spec02Envelopes.CordnDeliveredMessage
import com.bririria.quartz.cordn.spec02Envelopes.CordnEnvelope
import com.bririria.quartz.cordn.spec02Envelopes.CordnMessageReferences
import com.bririria.quartz.cordn.spec02Envelopes.CordnMessageReferences.PinOp
import com.bririria.quartz.cordn.spec02Envelopes.CordnMessageReferences.Target
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The codecs, the annotation index, the join rules and group links that the Cordn jobs rest on. */
class CordnRulesTest {
    @Test
    fun codecsReadBackWhatTheyWriteAndUnknownBytesGiveEmptyState() {
        val room = CordnRoomState("half a sentence", 42)
        assertEquals(room, CordnRoomStateCodec.decode(CordnRoomStateCodec.encode(room)))
        // The empty room state encodes to twelve bytes, which pins its wire size.
        assertEquals(12, CordnRoomStateCodec.encode(CordnRoomState()).size)
        // Bytes that don't form a room state decode to the empty state instead of throwing: a
        // header and a one-byte field here, and four arbitrary bytes on the next line.
        assertEquals(CordnRoomState(), CordnRoomStateCodec.decode(TlsWriter().putUint16(2).putOpaque2(byteArrayOf(1)).toByteArray()))
        assertEquals(CordnRoomState(), CordnRoomStateCodec.decode(byteArrayOf(0, 1, 0, 9)))

        val echo = EchoState(listOf(PendingEpochOperation("c2VhbGVk", true), PendingEpochOperation("b3RoZXI=", false)), listOf(3L, Long.MAX_VALUE))
        assertEquals(echo, EchoStateCodec.decode(EchoStateCodec.encode(echo)))
        // Cutting the encoded echo state to its first seven bytes also yields the empty state
        // rather than an error.
        assertEquals(EchoState(), EchoStateCodec.decode(EchoStateCodec.encode(echo).copyOf(7)))

        val reader = TlsReader(TlsWriter().putUint8(255).putUint64(-2).toByteArray())
        // A uint8 of 255 reads back as 255, not as a negative byte, and a uint64 written from -2
        // reads back as the same Long.
        assertEquals(255, reader.readUint8())
        assertEquals(-2L, reader.readUint64())
        assertFalse(reader.hasRemaining)
        // With every byte consumed, a further read throws IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { reader.readUint16() }
    }

    private var cursor = 0L

    /**
     * Builds a delivered message whose envelope time is 1000 plus the count so far and whose log
     * position is the count after incrementing. The first call gives time 1000 and position 1, the
     * second time 1001 and position 2.
     */
    private fun message(
        id: String,
        author: String,
        body: String? = null,
        refs: CordnMessageReferences = CordnMessageReferences(),
    ) = CordnDeliveredMessage(CordnEnvelope(id, author, 1000 + cursor, body, refs), ++cursor)

    @Test
    fun annotationsApplyInLogOrderAndOnlyAuthorsEditOrDelete() {
        val hello = message("m1", "alice", "hello")
        val other = message("m2", "bob", "hi")
        val index =
            CordnAnnotationIndex.of(
                listOf(
                    hello,
                    other,
                    message("e1", "bob", "hijacked", CordnMessageReferences(edit = Target("m1", "alice"))),
                    message("e2", "alice", "hello there", CordnMessageReferences(edit = Target("m1", "alice"))),
                    message("r1", "bob", "❤️", CordnMessageReferences(react = Target("m1", "alice"))),
                    message("r2", "bob", "❤️", CordnMessageReferences(react = Target("m1", "alice"))),
                    message("r3", "carol", "❤️", CordnMessageReferences(react = Target("m1", "alice"))),
                    message("p1", "bob", refs = CordnMessageReferences(pin = PinOp.ADD, pinTarget = Target("m1", "alice"))),
                    message("p2", "alice", refs = CordnMessageReferences(pin = PinOp.ADD, pinTarget = Target("m2", "bob"))),
                    message("p3", "carol", refs = CordnMessageReferences(pin = PinOp.REMOVE, pinTarget = Target("m1", "alice"))),
                    message("d1", "alice", refs = CordnMessageReferences(delete = Target("m2", "bob"))),
                ),
            )
        // Bob's edit of alice's m1 is ignored, and alice's own edit replaces the text.
        assertEquals("hello there", index.contentOf("m1"))
        assertTrue(index.isEdited("m1"))
        // Bob reacted twice with the same emoji, but reactors form a set, so bob appears once
        // beside carol.
        assertEquals(mapOf("❤️" to setOf("bob", "carol")), index.reactionsOf("m1"))
        // Bob pinned m1 and carol's remove undid it, so pinning and unpinning are not limited to
        // the author. Alice's pin of bob's m2 holds.
        assertFalse(index.isPinned("m1"))
        assertTrue(index.isPinned("m2"))
        // Alice's delete of bob's m2 has no effect, because only the author's delete counts.
        assertFalse(index.isDeleted("m2"))

        // A pinned message that its author deletes ends up deleted and no longer pinned.
        val deleted = CordnAnnotationIndex.of(listOf(hello, message("p4", "bob", refs = CordnMessageReferences(pin = PinOp.ADD, pinTarget = Target("m1", "alice"))), message("d2", "alice", refs = CordnMessageReferences(delete = Target("m1", "alice")))))
        assertTrue(deleted.isDeleted("m1"))
        assertFalse(deleted.isPinned("m1"))
    }

    @Test
    fun onlyAdminsAcceptAddRemoveAndRenameAndNobodyJoinsTwice() {
        // Group g1 has alice as its only admin, with alice and bob as members.
        val governed = CordnGroupState("g1", CordnGroupMetadata("Team", admins = listOf("alice")), listOf("alice", "bob"))
        val request = JoinRequest("g1", "carol", "ref", 0)
        // Only alice, as admin, may accept carol's request. Refused are a non-admin acceptor, a
        // request from an existing member, a request for another group and an acceptor outside the
        // group.
        assertNull(CordnJoinRules.acceptError(governed, "alice", request))
        assertNotNull(CordnJoinRules.acceptError(governed, "bob", request))
        assertNotNull(CordnJoinRules.acceptError(governed, "alice", request.copy(pubKey = "bob")))
        assertNotNull(CordnJoinRules.acceptError(governed, "alice", request.copy(gid = "g2")))
        assertNotNull(CordnJoinRules.acceptError(governed, "carol", request))

        // A member may remove themselves and an admin may remove a member. A non-admin may not
        // remove an admin, and nobody can remove someone who is not a member.
        assertNull(CordnJoinRules.removeError(governed, "bob", "bob"))
        assertNotNull(CordnJoinRules.removeError(governed, "bob", "alice"))
        assertNull(CordnJoinRules.removeError(governed, "alice", "bob"))
        assertNotNull(CordnJoinRules.removeError(governed, "alice", "carol"))

        // Even an admin cannot set metadata whose admin list names only carol, a non-member, or
        // whose name is blank.
        assertNotNull(CordnJoinRules.metadataError(governed, "alice", CordnGroupMetadata("Team", admins = listOf("carol"))))
        assertNotNull(CordnJoinRules.metadataError(governed, "alice", CordnGroupMetadata(" ")))

        // Without admins in the metadata, any member may accept a request and invite.
        val egalitarian = governed.copy(metadata = CordnGroupMetadata("Team"))
        assertNull(CordnJoinRules.acceptError(egalitarian, "bob", request))
        assertNull(CordnJoinRules.inviteError(egalitarian, "bob", "carol"))
    }

    @Test
    fun groupLinksNameTheGroupAndCoordinator() {
        val key = "1b".repeat(32)
        // The link carries the group id before the query, the coordinator key in c and a
        // percent-encoded relay url.
        val valid = assertIs<CordnLinkInspection.Valid>(CordnLinkInspection.of("cordn:abcdef12?c=$key&relay=ws%3A%2F%2F127.0.0.1%3A7777&label=Local"))
        assertEquals("abcdef12", valid.ref.gid)
        assertEquals(key, valid.coordinator?.pubKey)
        // The decoded relay url comes back normalised with a trailing slash.
        assertEquals("ws://127.0.0.1:7777/", valid.coordinator?.relays?.single()?.url)
        // linkFor writes a link that parses back to an equal result.
        assertEquals(valid, CordnLinkInspection.of(CordnLinkInspection.linkFor("abcdef12", valid.coordinator!!)))
        // Without a coordinator the link still parses, but it cannot be followed.
        assertFalse(assertIs<CordnLinkInspection.Valid>(CordnLinkInspection.of("cordn:abcdef12")).isFollowable)
        assertIs<CordnLinkInspection.Invalid>(CordnLinkInspection.of("https://example.com"))
        // A non-cordn scheme, or a c value that isn't hex, makes the link invalid.
        assertIs<CordnLinkInspection.Invalid>(CordnLinkInspection.of("cordn:abcdef12?c=nothex"))
    }
}
