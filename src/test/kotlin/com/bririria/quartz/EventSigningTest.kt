/*
 * Checks event signing end to end with one signer on a fresh key pair. A template is signed and
 * verified, then rebuilt with one field changed, and also sent through JSON and back. The id is
 * recomputed by hand from the canonical serialization and hashed with SHA-256, so the signing path
 * and the id function are checked against each other. A signer that holds only a public key must
 * refuse to sign.
 */
package com.bririria.quartz

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.crypto.Nip01Crypto
import com.bririria.quartz.nip01Core.crypto.verify
import com.bririria.quartz.nip01Core.core.toHexKey
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.quartz.nip01Core.signers.SignerExceptions
import kotlinx.coroutines.runBlocking
import java.security.MessageDigest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class EventSigningTest {
    private val signer = NostrSignerInternal(KeyPair())

    /**
     * Every test event shares the same time, kind 1 and one "t" tag, so two calls differ only by
     * content, which makes their ids and signatures differ.
     */
    private fun signed(content: String = "hello"): Event =
        runBlocking { signer.sign(EventTemplate<Event>(1_700_000_000, 1, arrayOf(arrayOf("t", "nostr")), content)) }

    @Test
    fun signedEventVerifiesAndChangedOneDoesNot() {
        val event = signed()
        assertEquals(signer.pubKey, event.pubKey)
        assertTrue(event.verify())

        // The old id and signature are kept while the content changes, and verification must fail,
        // so verify recomputes the id rather than trusting the stored one.
        val otherContent = Event(event.id, event.pubKey, event.createdAt, event.kind, event.tags, "hello!", event.sig)
        assertFalse(otherContent.verify())
        val otherSig = signed("other")
        // otherSig is a valid signature by the same key, but over another id, so only checking the
        // signature against this id can reject it.
        val swappedSig = Event(event.id, event.pubKey, event.createdAt, event.kind, event.tags, event.content, otherSig.sig)
        assertFalse(swappedSig.verify())
    }

    @Test
    fun jsonRoundTripKeepsIdAndSignature() {
        // A newline, quotes, a tab, accented letters and an emoji exercise JSON escaping; if
        // writing or reading altered one byte, the parsed event would no longer verify.
        val event = signed("line one\nwith \"quotes\", a tab\t and ünïcødé 🎉")
        val parsed = Event.fromJson(event.toJson())
        assertEquals(event.id, parsed.id)
        assertEquals(event.content, parsed.content)
        assertContentEquals(event.tags[0], parsed.tags[0])
        assertTrue(parsed.verify())
        // A JSON object holding only an id cannot form an event, and fromJsonOrNull turns that
        // into null instead of throwing.
        assertEquals(null, Event.fromJsonOrNull("{\"id\":1}"))
    }

    @Test
    fun idIsSha256OfTheNip01Serialization() {
        val pubKey = "7e7e9c42a91bfef19fa929e5fda1b72e0ebc1a4c1141673e2794234d86addf4e"
        val content = "a \"quote\", a backslash \\, a newline\n, é and " + "x".repeat(40_000)
        val tags = arrayOf(arrayOf("e", "abc"), arrayOf("p", pubKey, "wss://r.example/"))
        // NIP-01: [0,<pubkey>,<created_at>,<kind>,<tags>,<content>], no whitespace, UTF-8.
        val preimage =
            "[0,\"$pubKey\",1700000000,1,[[\"e\",\"abc\"],[\"p\",\"$pubKey\",\"wss://r.example/\"]]," +
                "\"a \\\"quote\\\", a backslash \\\\, a newline\\n, é and ${"x".repeat(40_000)}\"]"
        // The literal above holds JSON escapes: \" for a quote, \\ for a backslash and \n as two
        // characters, while é stays raw and becomes two UTF-8 bytes; the 40,000-character tail
        // checks that long content is hashed whole.
        val expected = MessageDigest.getInstance("SHA-256").digest(preimage.toByteArray(Charsets.UTF_8))
        assertEquals(expected.toHexKey(), Nip01Crypto.eventId(pubKey, 1_700_000_000, 1, tags, content).toHexKey())
    }

    @Test
    fun readOnlySignerRefusesToSign() {
        // A KeyPair built from the public key alone has no private key, so this signer can report
        // pubKey but sign must throw.
        val readOnly = NostrSignerInternal(KeyPair(pubKey = signer.keyPair.pubKey))
        assertFailsWith<SignerExceptions.ReadOnlyException> {
            runBlocking { readOnly.sign(EventTemplate<Event>(1, 1, emptyArray(), "")) }
        }
    }
}
