/*
 * Checks that `Nip19Inspector.inspect` classifies pasted NIP-19 text. Valid bech32 becomes
 * `Decoded`, with its prefix, its field rows in order, its re-encodings and a flag for secret
 * keys. A bare 64-character hex string becomes `RawHex`, with the encodings it could take. Bad
 * input becomes `Invalid`, and blank input becomes `Empty`.
 */
package com.bririria.amethyst.commons.devtools

import com.bririria.quartz.nip01Core.core.toHexKey
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.relay.normalizer.RelayUrlNormalizer
import com.bririria.quartz.nip19Bech32.entities.NEvent
import com.bririria.quartz.nip19Bech32.entities.NSec
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

class Nip19InspectorTest {
    private val id = "b".repeat(64)
    private val author = "c".repeat(64)
    private val relay = RelayUrlNormalizer.normalizeOrNull("wss://relay.example.com")!!

    @Test
    fun aneventIsDecodedIntoItsPartsAndEncodedAgain() {
        val nevent = NEvent.create(id, author, 1, listOf(relay))
        // The "nostr:" URI prefix is accepted and removed before decoding.
        val decoded = assertIs<Nip19Inspection.Decoded>(Nip19Inspector.inspect("nostr:$nevent"))
        assertEquals("nevent", decoded.prefix)
        // Rows follow the nevent's contents in this order, with the kind shown as text and the
        // relay as its normalized URL.
        assertEquals(
            listOf(Nip19Field.EVENT_ID to id, Nip19Field.AUTHOR to author, Nip19Field.KIND to "1", Nip19Field.RELAY to relay.url),
            decoded.rows.map { it.field to it.value },
        )
        // Encoding the decoded parts again as nevent must reproduce the pasted string exactly.
        assertEquals(nevent, decoded.encodings.single { it.prefix == "nevent" }.value)
        assertEquals(false, decoded.isSecret)
    }

    @Test
    fun secretsHexAndJunk() {
        val nsec = NSec.create(KeyPair().privKey!!.toHexKey())
        assertTrue(assertIs<Nip19Inspection.Decoded>(Nip19Inspector.inspect(nsec)).isSecret)
        // Uppercase hex is accepted. A bare 64-character value could be either a key or an event
        // id, so it is offered as both npub and note.
        assertEquals(listOf("npub", "note"), assertIs<Nip19Inspection.RawHex>(Nip19Inspector.inspect(id.uppercase())).encodings.map { it.prefix })
        // Text with a valid prefix but an invalid body is `Invalid`.
        assertEquals(Nip19Inspection.Invalid, Nip19Inspector.inspect("npub1notakey"))
        assertEquals(Nip19Inspection.Empty, Nip19Inspector.inspect("  "))
    }
}
