/*
 * Checks that a relay setting string is parsed into normalized relay URLs and that connectRelays
 * connects to all of them. A local relay on an ephemeral port serves as the target.
 */
package com.bririria.amethyst.desktop

import com.bririria.stubs.relay.LocalRelay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals

class RelaySettingTest {
    @Test
    fun programConnectsToTheRelaysOfTheSetting() {
        val relay = LocalRelay(log = {}).startAndWait()
        // Surrounding spaces are trimmed, the empty entry and the non-URL entry are dropped, and a
        // trailing slash is added, as the next assertion shows.
        val relays = relaysFromSetting(" ws://127.0.0.1:${relay.boundPort} ,, not a relay")
        assertEquals(listOf("ws://127.0.0.1:${relay.boundPort}/"), relays.map { it.url })
        val client = connectRelays(relays)
        try {
            // Waits up to 10 seconds for the connected set to equal the parsed list. The finally
            // block then closes the client and the relay whatever the outcome.
            runBlocking { withTimeout(10_000) { client.connectedRelaysFlow().first { it == relays } } }
        } finally {
            client.close()
            relay.stop(1000)
        }
    }
}
