/*
 * Checks the account layer end to end against an in-process relay. A private-key login gives a
 * writable account, and a note sent from it is stored by the relay. The note then comes back
 * through the account's own subscription into the shared LocalCache, tagged with that relay. The
 * login is persisted so that its private key does not appear as plain hex in the preferences file.
 * A second test checks which key texts AccountSessionManager.parseKey turns into signing keys or
 * read-only keys, and which it refuses.
 */
package com.bririria.amethyst.commons.account

import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.amethyst.commons.model.preferences.AppPreferenceStores
import com.bririria.amethyst.commons.model.preferences.SecretEncryption
import com.bririria.quartz.nip01Core.core.toHexKey
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.relay.client.NostrClient
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.relay.normalizer.RelayUrlNormalizer
import com.bririria.quartz.nip19Bech32.entities.NSec
import com.bririria.stubs.relay.LocalRelay
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class AccountPublishTest {
    @Test
    fun noteSentAfterAnNsecLoginComesBackFromTheRelayIntoTheCache() {
        // The relay URL is built from the port the relay actually bound, which is read after
        // startAndWait returns.
        val relay = LocalRelay(log = {}).startAndWait()
        // normalizeOrNull returns null for a URL it cannot use, so the !! fails the test right
        // here if the loopback address were rejected.
        val relayUrl = RelayUrlNormalizer.normalizeOrNull("ws://127.0.0.1:${relay.boundPort}")!!
        val client = NostrClient()
        // With a SupervisorJob, one failing child coroutine does not cancel the others. The scope
        // is cancelled in the finally block.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val folder = Files.createTempDirectory("account").toFile()
        try {
            // The data store and the secret key file share the temporary folder, which lets the
            // test later read the raw preferences file from the same place.
            val prefs = LocalPreferences(AppPreferenceStores(folder).getDataStore("accounts"), SecretEncryption(folder.resolve("secret.key")))
            val manager = AccountSessionManager(client, prefs, scope, setOf(relayUrl))
            val keys = KeyPair()
            // The private key is passed as an nsec made from its hex form. The account must then
            // report the matching public key in hex and be able to sign.
            val account = runBlocking { manager.login(NSec.create(keys.privKey!!.toHexKey())) }
            assertEquals(keys.pubKey.toHexKey(), account.pubKey)
            assertTrue(account.isWriteable())

            // sendNote returns the signed event. Its id is what both loops below poll for, every
            // 50 ms for up to 10 s, because publishing and subscription delivery both happen
            // asynchronously.
            val note = runBlocking { account.sendNote("hello from the account test") }
            // The relay kept the signed note...
            runBlocking { withTimeout(10_000) { while (relay.query(listOf(Filter(ids = listOf(note.id)))).isEmpty()) delay(50) } }
            // ...and the account's subscription brought it back, marked as seen on that relay.
            runBlocking { withTimeout(10_000) { while (LocalCache.getNoteIfExists(note.id)?.relays?.contains(relayUrl) != true) delay(50) } }
            // The content is read again from the cache only after the relay mark has appeared, so
            // it is the copy the subscription delivered.
            assertEquals("hello from the account test", LocalCache.getNoteIfExists(note.id)?.event?.content)

            // The login is kept for the next start, its private key readable only through the secret key.
            val saved = runBlocking { prefs.loadDefaultAccount() }
            assertEquals(account.pubKey, saved?.pubKeyHex)
            assertTrue(saved!!.isWriteable())
            // The protobuf file holds binary bytes. With throwOnInvalidSequence = false, invalid
            // sequences are replaced instead of throwing, so the whole file can be searched as
            // text.
            val stored = folder.resolve("accounts.preferences_pb").readBytes().decodeToString(throwOnInvalidSequence = false)
            // This check covers the lowercase hex encoding of the private key appearing anywhere
            // in the stored bytes.
            assertFalse(keys.privKey!!.toHexKey() in stored)
        } finally {
            // Teardown runs in the reverse order of creation: the coroutines stop, then the
            // client, then the relay, which gets up to 1000 ms.
            scope.cancel()
            client.close()
            relay.stop(1000)
        }
    }

    @Test
    fun keysAreReadAsSigningReadOnlyOrRefused() {
        val keys = KeyPair()
        val hex = keys.privKey!!.toHexKey()
        // ByteArray == compares identity, so contentEquals is needed to compare the key bytes.
        assertTrue(AccountSessionManager.parseKey(NSec.create(hex)).privKey.contentEquals(keys.privKey))
        // Raw hex is accepted in upper case as well as lower case.
        assertTrue(AccountSessionManager.parseKey(hex.uppercase()).privKey.contentEquals(keys.privKey))
        val npub = com.bririria.quartz.nip19Bech32.entities.NPub.create(keys.pubKey.toHexKey())
        // An npub behind a nostr: prefix parses to a key pair that has only the public half.
        val readOnly = AccountSessionManager.parseKey("nostr:$npub")
        assertEquals(null, readOnly.privKey)
        assertTrue(readOnly.pubKey.contentEquals(keys.pubKey))
        // Text that is neither hex nor a recognized bech32 key is refused with
        // IllegalArgumentException rather than yielding an empty key.
        assertFailsWith<IllegalArgumentException> { AccountSessionManager.parseKey("not a key") }
    }
}
