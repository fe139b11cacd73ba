/*
 * Checks that `RelayProbeViewModel` asks each seed relay for events matching a filter and gives
 * every relay one status. With `includeDiscovered`, relays named in monitor reports found through
 * the event finder relays are probed too. Local relays cover the outcomes: holding events, holding
 * none, or demanding auth. A closed port and a socket that accepts but never replies cover offline
 * and timeout. The test waits on `state` for the DONE phase, then compares statuses and checks
 * which event is newest.
 */
package com.bririria.amethyst.commons.devtools

import com.bririria.amethyst.commons.defaults.Constants
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.relay.client.NostrClient
import com.bririria.quartz.nip01Core.relay.client.accessories.publishAndConfirm
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.nip01Core.relay.normalizer.RelayUrlNormalizer
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.quartz.utils.TimeUtils
import com.bririria.stubs.relay.LocalRelay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.net.ServerSocket
import kotlin.test.Test
import kotlin.test.assertEquals

class RelayProbeTest {
    private fun urlOf(port: Int): NormalizedRelayUrl = RelayUrlNormalizer.normalizeOrNull("ws://127.0.0.1:$port")!!

    @Test
    fun eachRelayGetsItsStatusAndDiscoveredRelaysAreProbedToo() {
        val holder = LocalRelay(log = {}).startAndWait()
        val empty = LocalRelay(log = {}).startAndWait()
        // This relay requires auth, so it should report AUTH_REQUIRED instead of EMPTY.
        val locked = LocalRelay(requireAuth = true, log = {}).startAndWait()
        // The port is released right after binding, so connecting to it is refused.
        val offline = urlOf(ServerSocket(0).use { it.localPort })
        // Takes the connection but never answers it.
        val silent = ServerSocket(0)
        val client = NostrClient()
        try {
            val author = NostrSignerInternal(KeyPair())
            val older = author.signSync<Event>(TimeUtils.now() - 100, 1, emptyArray(), "older")
            // Two events 100 seconds apart, so the test can tell whether the newer one is picked.
            val newest = author.signSync<Event>(TimeUtils.now(), 1, emptyArray(), "newest")
            // A NIP-66 monitor's report names the empty relay, which is not a seed.
            val monitor = NostrSignerInternal(KeyPair())
            // The report's d tag carries the empty relay's URL. It is published to the holder,
            // which is also the event finder relay below, so discovery reaches the empty relay
            // only through it.
            val report = monitor.signSync<Event>(TimeUtils.now(), 30166, arrayOf(arrayOf("d", urlOf(empty.boundPort).url)), "")
            runBlocking { listOf(older, newest, report).forEach { client.publishAndConfirm(it, setOf(urlOf(holder.boundPort))) } }
            // This sets a global, so it is reset in `finally` to keep later tests from seeing the
            // holder as an event finder.
            Constants.eventFinderRelays = setOf(urlOf(holder.boundPort))

            val probe =
                RelayProbeViewModel(
                    filter = Filter(kinds = listOf(1), authors = listOf(author.pubKey)),
                    seedRelays = setOf(urlOf(holder.boundPort), urlOf(locked.boundPort), offline, urlOf(silent.localPort)),
                    clientBuilder = { NostrClient() },
                )
            probe.start(includeDiscovered = true)
            // Waits up to 30 seconds for DONE. The silent socket's probe must hit its own timeout
            // within that window.
            val done = runBlocking { withTimeout(30_000) { probe.state.first { it.phase == RelayProbePhase.DONE } } }

            val statuses = done.results.mapValues { it.value.status }
            assertEquals(
                mapOf(
                    urlOf(holder.boundPort) to RelayProbeStatus.FOUND,
                    urlOf(empty.boundPort) to RelayProbeStatus.EMPTY,
                    urlOf(locked.boundPort) to RelayProbeStatus.AUTH_REQUIRED,
                    offline to RelayProbeStatus.OFFLINE,
                    urlOf(silent.localPort) to RelayProbeStatus.TIMEOUT,
                ),
                statuses,
            )
            // The holder's result records the creation time of its newest matching event, not the
            // older one.
            assertEquals(newest.createdAt, done.results[urlOf(holder.boundPort)]!!.newestCreatedAt)
            assertEquals(newest.id, done.newest?.id)
        } finally {
            // Restores the global before closing the sockets, so it is restored even if an
            // assertion failed.
            Constants.eventFinderRelays = emptySet()
            client.close()
            silent.close()
            listOf(holder, empty, locked).forEach { it.stop(1000) }
        }
    }
}
