/*
 * Exercises NIP-46 remote signing with an in-process relay and a LocalBunker. A bunker URI with
 * the wrong secret is refused and leaves the manager logged off. The right URI gives an account
 * whose NostrSignerRemote has the bunker sign notes, which then reach the relay. Private bookmark
 * items round-trip through the same signer, and the saved login drops the secret. After logging
 * off, the nostrconnect flow is tried, where the app publishes an address and the bunker accepts
 * it. A second test checks Nip44v2 key agreement, padding and tamper detection directly.
 */
package com.bririria.amethyst.commons.account

import com.bririria.quartz.nip51Lists.bookmarkList.BookmarkItems
import com.bririria.quartz.nip51Lists.bookmarkList.BookmarkListEvent
import com.bririria.amethyst.commons.model.preferences.AppPreferenceStores
import com.bririria.amethyst.commons.model.preferences.SecretEncryption
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.crypto.verify
import com.bririria.quartz.nip01Core.relay.client.NostrClient
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.relay.normalizer.RelayUrlNormalizer
import com.bririria.quartz.nip44Encryption.Nip44v2
import com.bririria.quartz.nip46RemoteSigner.signer.NostrSignerRemote
import com.bririria.stubs.nip46.LocalBunker
import com.bririria.stubs.relay.LocalRelay
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue

class RemoteSignerLoginTest {
    @Test
    fun bunkerLoginSignsNotesThroughTheRemoteSigner() {
        val relay = LocalRelay(log = {}).startAndWait()
        val relayUrl = RelayUrlNormalizer.normalizeOrNull("ws://127.0.0.1:${relay.boundPort}")!!
        val client = NostrClient()
        val bunkerClient = NostrClient()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val folder = Files.createTempDirectory("bunker").toFile()
        try {
            // The bunker runs on its own client with its default secret. The test relies on that
            // secret appearing as the text s3cret inside bunkerUri().
            val bunker = LocalBunker(bunkerClient, relayUrl).start()
            val prefs = LocalPreferences(AppPreferenceStores(folder).getDataStore("accounts"), SecretEncryption(folder.resolve("secret.key")))
            val manager = AccountSessionManager(client, prefs, scope, setOf(relayUrl))

            // A wrong secret is turned down by the signer.
            val wrong = bunker.bunkerUri().replace("s3cret", "guess")
            // The wrong URI is the bunker's own URI with only the secret text swapped, so the
            // refusal can come only from the secret check.
            assertFails { runBlocking { withTimeout(20_000) { manager.remoteSignerLogin(wrong, KeyPair(), transientAccount = true) } } }
            // A failed login must not leave a partial session behind.
            assertIs<AccountState.LoggedOff>(manager.accountContent.value)

            // transientAccount = false makes this login persist, which the loadDefaultAccount
            // checks further down depend on.
            runBlocking { withTimeout(20_000) { manager.remoteSignerLogin(bunker.bunkerUri(), KeyPair(), transientAccount = false) } }
            val account = manager.loggedInAccount()!!
            assertEquals(bunker.user.pubKey, account.pubKey)
            // The account's signer is remote, so every signature travels through the relay to the
            // bunker.
            assertIs<NostrSignerRemote>(account.signer)

            // Signing needs a request and reply through the relay, hence the 20 s limit.
            val note = runBlocking { withTimeout(20_000) { account.sendNote("signed far away") } }
            assertEquals(bunker.user.pubKey, note.pubKey)
            // verify checks the signature against the bunker's public key carried in the note.
            assertTrue(note.verify())
            runBlocking { withTimeout(10_000) { while (relay.query(listOf(Filter(ids = listOf(note.id)))).isEmpty()) delay(50) } }
            // bunker.requests records the method names it served, so this proves the note was
            // signed remotely and not locally.
            assertTrue("sign_event" in bunker.requests)

            // Private list items are encrypted and read back through the signer (NIP-44 to the user).
            val list = runBlocking { withTimeout(20_000) { BookmarkListEvent.add(null, BookmarkListEvent.postTag(note.id), true, account.signer) } }
            // Both encrypting the list on add and decrypting it in BookmarkItems.of go through
            // account.signer. The note id coming back in privatePosts shows both trips worked.
            assertEquals(listOf(note.id), runBlocking { withTimeout(20_000) { BookmarkItems.of(list, account.signer) } }.privatePosts)

            // The stored address keeps no single-use secret.
            val saved = runBlocking { prefs.loadDefaultAccount() }!!
            // Any substring secret in the saved URI fails this, whether it is a parameter name or
            // a value.
            assertFalse("secret" in saved.bunkerUri!!)
            assertEquals(bunker.user.pubKey, saved.pubKeyHex)

            // The client-started way: the signer answers the nostrconnect address the app shows, once
            // the user has brought it over (kind 24133 is ephemeral: the app must already be listening).
            runBlocking { manager.logOff() }
            // logOff runs first so that the nostrconnect login starts from a logged-off state.
            runBlocking {
                withTimeout(20_000) {
                    // The callback gets the nostrconnect URI the app would display. Launching in
                    // scope lets it return at once, and the 500 ms delay gives the app time to
                    // start listening before the bunker answers.
                    manager.loginWithNostrConnect(listOf(relayUrl.url), { uri ->
                        scope.launch {
                            delay(500)
                            bunker.acceptNostrConnect(uri)
                        }
                    }, transientAccount = true)
                }
            }
            assertEquals(bunker.user.pubKey, manager.loggedInAccount()?.pubKey)
        } finally {
            scope.cancel()
            client.close()
            bunkerClient.close()
            relay.stop(1000)
        }
    }

    @Test
    fun nip44PayloadsRoundTripAndRejectTampering() {
        val a = KeyPair()
        val b = KeyPair()
        // Each side derives the conversation key from its own private key and the other side's
        // public key, and both must get the same bytes.
        val ab = Nip44v2.conversationKey(a.privKey!!, b.pubKey)
        val ba = Nip44v2.conversationKey(b.privKey!!, a.pubKey)
        assertTrue(ab.contentEquals(ba))
        val payload = Nip44v2.encrypt("hello ✓", ab)
        assertEquals("hello ✓", Nip44v2.decrypt(payload, ba))
        // Padding worked through: up to 32 bytes pads to 32. 33 pads to 64. 257 uses chunks of 64
        // (its next power of two is 512, divided by 8), giving 320, and 321 likewise gives 384.
        assertEquals(listOf(32, 32, 64, 320, 384), listOf(1, 32, 33, 257, 321).map(Nip44v2::paddedLength))
        // The decoded payload is a version byte, a 32-byte nonce, the ciphertext and a 32-byte
        // MAC. Byte 40 therefore lies in the ciphertext.
        val bytes = java.util.Base64.getDecoder().decode(payload)
        // Flipping the low bit of one ciphertext byte must make the MAC check fail, so decrypt
        // throws.
        bytes[40] = (bytes[40].toInt() xor 1).toByte()
        assertFails { Nip44v2.decrypt(java.util.Base64.getEncoder().encodeToString(bytes), ab) }
    }
}
