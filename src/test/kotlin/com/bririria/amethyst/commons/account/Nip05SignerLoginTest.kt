/*
 * Logs in through a NIP-05 address that names a remote signer. A loopback HTTP server answers the
 * well-known nostr.json request, mapping the name bob to the bunker's public key and listing the
 * bunker's relay under nip46. Nip05RemoteSigner.lookup reads that document over plain http.
 * nip05SignerLogin then reaches the LocalBunker through the shared relay and ends with the
 * bunker's user as the logged-in account. The bunker uses its own NostrClient, so app and signer
 * traffic travel over separate connections, and a name the document lacks makes lookup fail.
 */
package com.bririria.amethyst.commons.account

import com.bririria.amethyst.commons.model.preferences.AppPreferenceStores
import com.bririria.amethyst.commons.model.preferences.SecretEncryption
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.relay.client.NostrClient
import com.bririria.quartz.nip01Core.relay.normalizer.RelayUrlNormalizer
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.quartz.nip05DnsIdentifiers.Nip05RemoteSigner
import com.bririria.stubs.nip46.LocalBunker
import com.bririria.stubs.relay.LocalRelay
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class Nip05SignerLoginTest {
    @Test
    fun aNip05AddressLogsInThroughTheSignerItsDomainNames() {
        val relay = LocalRelay(log = {}).startAndWait()
        val relayUrl = RelayUrlNormalizer.normalizeOrNull("ws://127.0.0.1:${relay.boundPort}")!!
        val client = NostrClient()
        val bunkerClient = NostrClient()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        // The bunker holds a fresh key pair and starts with secret = null. Its user's public key
        // is the identity the login must end up with.
        val bunker = LocalBunker(bunkerClient, relayUrl, NostrSignerInternal(KeyPair()), secret = null).start()
        // The handler records each request's query string, so the test can check exactly which
        // name the lookup asked for.
        val asked = mutableListOf<String>()
        // Port 0 lets the system pick a free loopback port. A backlog of 0 means the system
        // default.
        val web = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        web.createContext("/.well-known/nostr.json") { exchange ->
            asked += exchange.requestURI.query
            // The public key is read when the request arrives, after the bunker has started.
            val pubKey = bunker.user.pubKey
            // The names entry maps bob to the signer's key, and the nip46 entry maps that key to
            // the relay list that lookup returns as signer.relays.
            val body = """{"names":{"bob":"$pubKey"},"nip46":{"$pubKey":["${relayUrl.url}"]}}""".encodeToByteArray()
            // The declared length is the UTF-8 byte count of the body, not its character count.
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        web.start()
        // The domain carries the ephemeral port, so the lookup reaches this server rather than the
        // default port.
        val domain = "localhost:${web.address.port}"
        try {
            val folder = Files.createTempDirectory("nip05").toFile()
            val prefs = LocalPreferences(AppPreferenceStores(folder).getDataStore("accounts"), SecretEncryption(folder.resolve("secret.key")))
            val manager = AccountSessionManager(client, prefs, scope, setOf(relayUrl))

            // The name is given as Bob but the server saw name=bob, so lookup sends the local part
            // lowercased. The http scheme is needed because the test server does not serve TLS.
            val signer = runBlocking { Nip05RemoteSigner.lookup("Bob@$domain", scheme = "http") }
            assertEquals(listOf("name=bob"), asked)
            assertEquals(listOf(relayUrl), signer.relays)
            // A fresh KeyPair is the app-side key for talking to the signer. The 20 s limit covers
            // the request and reply round trip through the relay.
            runBlocking { withTimeout(20_000) { manager.nip05SignerLogin(signer, KeyPair(), transientAccount = true) } }
            assertEquals(bunker.user.pubKey, manager.loggedInAccount()?.pubKey)

            // A name the domain does not know finds no signer.
            assertFailsWith<IllegalArgumentException> { runBlocking { Nip05RemoteSigner.lookup("alice@$domain", scheme = "http") } }
        } finally {
            // stop(0) closes the server without waiting for open exchanges to finish.
            web.stop(0)
            scope.cancel()
            client.close()
            bunkerClient.close()
            relay.stop(1000)
        }
    }
}
