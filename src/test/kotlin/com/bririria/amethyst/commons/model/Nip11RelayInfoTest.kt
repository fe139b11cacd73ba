/*
 * Checks relay information fetching against a real HTTP server on a loopback port. The handler
 * returns a JSON document only when the request's Accept header is the nostr JSON media type and
 * the path is not /missing, so a successful parse shows the retriever sent that header. The loaded
 * document must then come back from the cache, and a relay whose path gets a 404 must load as
 * null.
 */
package com.bririria.amethyst.commons.model

import com.bririria.amethyst.commons.model.nip11RelayInfo.Nip11Retriever
import com.bririria.quartz.nip01Core.relay.normalizer.RelayUrlNormalizer
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class Nip11RelayInfoTest {
    @Test
    fun documentIsAskedForAsNostrJsonAndRead() {
        // Port 0 lets the system pick a free port, which is read back through server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val nostrJson = exchange.requestHeaders.getFirst("Accept") == "application/nostr+json" && exchange.requestURI.path != "/missing"
            val body =
                if (nostrJson) {
                    """{"name":"Test relay","software":"relayd","supported_nips":[1,11,"42"],"limitation":{"auth_required":true},"extra":{"x":1}}"""
                } else {
                    "<html></html>"
                }
            // Using the string length as the byte count holds because both bodies are ASCII.
            exchange.sendResponseHeaders(if (nostrJson) 200 else 404, body.length.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
        try {
            val relay = RelayUrlNormalizer.normalizeOrNull("ws://127.0.0.1:${server.address.port}")!!
            val info = runBlocking { Nip11Retriever.load(relay) }!!
            assertEquals("Test relay", info.name)
            assertEquals("relayd", info.software)
            // Numbers and the string "42" all come out as strings, and the unknown extra object is
            // ignored.
            assertEquals(listOf("1", "11", "42"), info.supported_nips)
            assertEquals(true, info.limitation?.auth_required)
            assertNull(info.limitation?.payment_required)
            assertEquals(info, Nip11Retriever.cached(relay))

            val noDocument = RelayUrlNormalizer.normalizeOrNull("ws://127.0.0.1:${server.address.port}/missing")!!
            assertNull(runBlocking { Nip11Retriever.load(noDocument) })
        } finally {
            server.stop(0)
        }
    }
}
