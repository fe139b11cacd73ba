/*
 * Checks the Blossom upload authorization: a signed kind 24242 event carried as "Nostr " plus
 * base64url JSON in a header. The header is built, parsed back and checked for the blob's hash,
 * signature and expiration. A local Blossom server then refuses the header for other bytes and a
 * header made two hours earlier, and accepts the right blob.
 */
package com.bririria.amethyst.commons.uploads

import com.bririria.crypto.sha2.sha256
import com.bririria.quartz.nip01Core.core.toHexKey
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.crypto.verifySignature
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.quartz.nipB7Blossom.BlossomAuthorizationEvent
import com.bririria.quartz.nipB7Blossom.BlossomClient
import com.bririria.stubs.blossom.LocalBlossom
import com.bririria.quartz.utils.TimeUtils
import java.io.IOException
import java.util.Base64
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class BlossomAuthorizationTest {
    @Test
    fun theHeaderCarriesASignedUploadEventForTheBlobAndAServerRefusesItForOtherBytesOrLate() {
        val signer = NostrSignerInternal(KeyPair())
        val bytes = "a small blob".toByteArray()
        val hash = sha256(bytes).toHexKey()
        val auth = runBlocking { BlossomAuthorizationEvent.createUploadAuth(hash, bytes.size.toLong(), "", signer) }
        val header = auth.toAuthorizationHeader()
        val encoded = header.removePrefix("Nostr ")
        // base64url without padding: no '=', '+' or '/' may appear after the prefix.
        assertTrue(header.startsWith("Nostr ") && '=' !in encoded && '+' !in encoded && '/' !in encoded, header)
        val event = BlossomAuthorizationEvent.fromAuthorizationHeader(header) as BlossomAuthorizationEvent
        // The encoded part decodes to exactly the event's JSON.
        assertEquals(auth.toJson(), String(Base64.getUrlDecoder().decode(encoded)))
        assertEquals(24242, event.kind)
        assertEquals("upload", event.type())
        assertEquals(listOf(hash), event.hashes())
        // The expiration must be in the future at creation.
        assertTrue(event.verifySignature() && event.expiration()!! > TimeUtils.now())

        val blossom = LocalBlossom(log = {}).start()
        try {
            val client = BlossomClient()
            val other = "other bytes".toByteArray()
            // The header names the hash of the first blob, so the server rejects other bytes with
            // 401.
            val refused = assertFailsWith<IOException> { runBlocking { client.upload(blossom.baseUrl, other, "text/plain", header) } }
            assertEquals("HTTP 401: authorization is for another blob", refused.message)
            // An event created 7200 seconds ago is refused, even for the right bytes.
            val old = runBlocking { BlossomAuthorizationEvent.createUploadAuth(hash, bytes.size.toLong(), "", signer, createdAt = TimeUtils.now() - 7200) }
            assertFailsWith<IOException> { runBlocking { client.upload(blossom.baseUrl, bytes, "text/plain", old.toAuthorizationHeader()) } }
            val stored = runBlocking { client.upload(blossom.baseUrl, bytes, "text/plain", header) }
            assertEquals(hash, stored.sha256)
            // Only the accepted upload was stored; neither refusal left a blob behind.
            assertEquals(setOf(hash), blossom.hashes())
        } finally {
            blossom.stop()
        }
    }
}
