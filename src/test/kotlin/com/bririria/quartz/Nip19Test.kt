/*
 * Checks NIP-19 bech32 entities: a fixed hex key encodes to a fixed npub, and npub, nevent and
 * naddr strings parse back through Nip19Parser to entities equal to the encoded ones. A string
 * with one changed character, or a plain web URL, must parse to null.
 */
package com.bririria.quartz

import com.bririria.quartz.nip01Core.relay.normalizer.RelayUrlNormalizer
import com.bririria.quartz.nip19Bech32.Nip19Parser
import com.bririria.quartz.nip19Bech32.entities.NAddress
import com.bririria.quartz.nip19Bech32.entities.NEvent
import com.bririria.quartz.nip19Bech32.entities.NPub
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class Nip19Test {
    private val key = "7e7e9c42a91bfef19fa929e5fda1b72e0ebc1a4c1141673e2794234d86addf4e"
    /**
     * Normalized once, so the relay hints passed to create and the ones expected after parsing are
     * the same value.
     */
    private val relay = RelayUrlNormalizer.normalizeOrNull("wss://relay.example.com")!!

    @Test
    fun npubMatchesTheSpecExampleAndRoundTrips() {
        val npub = "npub10elfcs4fr0l0r8af98jlmgdh9c8tcxjvz9qkw038js35mp4dma8qzvjptg"
        assertEquals(npub, NPub.create(key))
        // uriToRoute accepts the "nostr:" prefix.
        assertEquals(NPub(key), Nip19Parser.uriToRoute("nostr:$npub")?.entity)
    }

    @Test
    fun neventAndNaddrRoundTripWithRelaysAuthorAndKind() {
        // key.reversed() is just a second 64-character hex string used as the event id; create
        // takes id, author, kind, relays while the constructor takes id, relays, author, kind.
        val nevent = NEvent.create(key.reversed(), key, 30023, listOf(relay))
        assertEquals(NEvent(key.reversed(), listOf(relay), key, 30023), Nip19Parser.uriToRoute(nevent)?.entity)

        // The identifier holds a colon and a space, which must survive encoding unchanged.
        val naddr = NAddress.create(30023, key, "my-article:part 1", listOf(relay))
        assertEquals(NAddress(30023, key, "my-article:part 1", listOf(relay)), Nip19Parser.uriToRoute(naddr)?.entity)
    }

    @Test
    fun corruptedOrForeignStringsGiveNull() {
        val npub = NPub.create(key)
        // Changing the last character breaks the bech32 checksum; choosing between 'q' and 'p'
        // guarantees the character really changes.
        val flipped = npub.dropLast(1) + if (npub.last() == 'q') 'p' else 'q'
        assertNull(Nip19Parser.uriToRoute(flipped))
        assertNull(Nip19Parser.uriToRoute("https://example.com"))
    }
}
