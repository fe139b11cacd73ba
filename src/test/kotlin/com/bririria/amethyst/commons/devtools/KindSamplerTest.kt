/*
 * Checks that `KindSampler` queries a set of relays for one kind and counts what comes back. Two
 * local relays are seeded, and a closed port stands in for an unreachable relay. After `sample`
 * finishes, `state` holds relay counts, events counted once per id, and tallies by client tag and
 * by tag shape. The client and both relays are closed in `finally` so that sockets do not outlive
 * the test.
 */
package com.bririria.amethyst.commons.devtools

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.relay.client.NostrClient
import com.bririria.quartz.nip01Core.relay.client.accessories.publishAndConfirm
import com.bririria.quartz.nip01Core.relay.normalizer.RelayUrlNormalizer
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.quartz.utils.TimeUtils
import com.bririria.stubs.relay.LocalRelay
import kotlinx.coroutines.runBlocking
import java.net.ServerSocket
import kotlin.test.Test
import kotlin.test.assertEquals

class KindSamplerTest {
    @Test
    fun sampledEventsAreCountedOncePerIdByClientAndByShape() {
        val first = LocalRelay(log = {}).startAndWait()
        val second = LocalRelay(log = {}).startAndWait()
        val urls = listOf(first, second).map { RelayUrlNormalizer.normalizeOrNull("ws://127.0.0.1:${it.boundPort}")!! }
        // The port is bound and released at once, so nothing listens on it and the relay counts as
        // unanswered.
        val offline = RelayUrlNormalizer.normalizeOrNull("ws://127.0.0.1:${ServerSocket(0).use { it.localPort }}")!!
        val client = NostrClient()
        try {
            // Each reaction is kind 7, signed by a fresh key, with an e tag and an optional client
            // tag. Fresh keys give even identical reactions distinct ids.
            fun reaction(client: String?) =
                NostrSignerInternal(KeyPair()).signSync<Event>(
                    TimeUtils.now(),
                    7,
                    listOfNotNull(arrayOf("e", "a".repeat(64)), client?.let { arrayOf("client", it) }).toTypedArray(),
                    "+",
                )
            val mine = listOf(reaction("amethyst"), reaction("amethyst"), reaction("other"), reaction(null))
            runBlocking {
                mine.forEach { client.publishAndConfirm(it, setOf(urls[0])) }
                // The same event on the second relay counts once.
                client.publishAndConfirm(mine[0], setOf(urls[1]))
                // A kind-1 note on the second relay does not match a kind-7 sample and must not be
                // counted.
                client.publishAndConfirm(NostrSignerInternal(KeyPair()).signSync<Event>(TimeUtils.now(), 1, emptyArray(), "not a reaction"), setOf(urls[1]))
            }

            val sampler = KindSampler(client, (urls + offline).toSet())
            runBlocking { sampler.sample(7) }
            val state = sampler.state.value
            assertEquals(KindSamplerPhase.DONE, state.phase)
            // Traced: 3 relays are asked, the 2 running ones answer, and both hold kind-7 events.
            // Five copies arrive (four on the first relay, one repeat on the second), but there
            // are 4 distinct ids.
            assertEquals(listOf(3, 2, 2, 4), listOf(state.relaysTotal, state.relaysAnswered, state.relaysWithEvents, state.events))
            // Most used first.
            assertEquals(mapOf("amethyst" to 2, "other" to 1, null to 1), state.byClient.associate { it.client to it.count })
            assertEquals("amethyst", state.byClient.first().client)
            // A shape key is the tag names in alphabetical order, not tag order, joined by commas
            // and followed by "|TEXT". Three reactions carry e and client, and one carries only e.
            assertEquals(listOf("client,e|TEXT" to 3, "e|TEXT" to 1), state.byShape.map { it.key to it.count })
        } finally {
            client.close()
            first.stop(1000)
            second.stop(1000)
        }
    }
}
