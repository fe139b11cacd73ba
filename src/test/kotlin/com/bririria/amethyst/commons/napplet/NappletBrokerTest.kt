/*
 * Drives the napplet broker with a recording relay gateway and a map-backed storage to check both
 * permission layers. The capability prompt decides per napplet and capability; here it allows the
 * relay for the session and denies everything else. The signer prompt then decides each signing
 * operation, and its answers are kept in a ledger file. The test also feeds raw JSON through the
 * request router, which returns either a reply payload or a subscription to open.
 */
package com.bririria.amethyst.commons.napplet

import com.bririria.amethyst.commons.connectedApps.signers.NostrSignerConsentPrompt
import com.bririria.amethyst.commons.connectedApps.signers.NostrSignerPermissionLedger
import com.bririria.amethyst.commons.connectedApps.signers.NostrSignerPermissionStore
import com.bririria.amethyst.commons.connectedApps.signers.SignerOpGrant
import com.bririria.amethyst.commons.napplet.permissions.GrantState
import com.bririria.amethyst.commons.napplet.permissions.InMemoryNappletPermissionStore
import com.bririria.amethyst.commons.napplet.permissions.NappletPermissionLedger
import com.bririria.amethyst.commons.napplet.protocol.NappletProtocolJson
import com.bririria.amethyst.commons.napplet.protocol.NappletResponse
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

class NappletBrokerTest {
    private val app = NappletIdentity(authorPubKey = "a".repeat(64), identifier = "notes")
    private val published = mutableListOf<Event>()
    private val relays =
        object : NappletRelayGateway {
            // Records every event handed over for publishing, so the test can see what was signed
            // and sent.
            override suspend fun publish(event: Event): List<String> = listOf("ws://relay").also { published.add(event) }

            override suspend fun query(filters: List<Filter>): List<Event> = emptyList()
        }
    private val storage =
        object : NappletStorage {
            // Entries are keyed as coordinate, slash, key, and keys() strips everything up to the
            // first slash.
            val map = HashMap<String, String>()

            override suspend fun get(coordinate: String, key: String) = map["$coordinate/$key"]

            override suspend fun set(coordinate: String, key: String, value: String) {
                map["$coordinate/$key"] = value
            }

            override suspend fun remove(coordinate: String, key: String) {
                map.remove("$coordinate/$key")
            }

            override suspend fun keys(coordinate: String) = map.keys.filter { it.startsWith("$coordinate/") }.map { it.substringAfter('/') }
        }

    @Test
    fun signingPromptsOnceAnAlwaysIsKeptAndADenialPublishesNothing(): Unit =
        runBlocking {
            // Answers are used in order, one per signer prompt; a fourth prompt would find the
            // deque empty, and removeFirst would throw.
            val answers = ArrayDeque(listOf(SignerOpGrant.DenyOnce, SignerOpGrant.AllowOnce, SignerOpGrant.AllowAlways))
            val asked = mutableListOf<String>()
            val signerLedger = NostrSignerPermissionLedger(NostrSignerPermissionStore(Files.createTempDirectory("s").resolve("s.json").toFile()))
            val broker =
                NappletBroker(
                    signer = NostrSignerInternal(KeyPair()),
                    permissionLedger = NappletPermissionLedger(InMemoryNappletPermissionStore()),
                    consentPrompt = { _, capability, _ -> if (capability == NappletCapability.RELAY) GrantState.ALLOW_SESSION else GrantState.DENY },
                    relays = relays,
                    storage = storage,
                    signerLedger = signerLedger,
                    signerConsentPrompt = NostrSignerConsentPrompt { _, op, _ -> asked.add(op.key); answers.removeFirst() },
                )
            val publish = NappletProtocolJson.decodeRequest("""{"type":"relay.publish","event":{"kind":1,"tags":[],"content":"hello"}}""")!!
            val declared = setOf(NappletCapability.RELAY, NappletCapability.STORAGE)

            // DenyOnce refuses this publish and nothing reaches the gateway; AllowOnce, then
            // AllowAlways, each publish, and the fourth publish is signed without a prompt.
            assertIs<NappletResponse.Denied>(broker.handle(app, declared, publish))
            assertEquals(0, published.size)
            assertIs<NappletResponse.Published>(broker.handle(app, declared, publish))
            assertIs<NappletResponse.Published>(broker.handle(app, declared, publish))
            assertIs<NappletResponse.Published>(broker.handle(app, declared, publish))
            assertEquals(listOf("sign:1", "sign:1", "sign:1"), asked, "no prompt after always")
            assertEquals(listOf("hello", "hello", "hello"), published.map { it.content })

            // An undeclared capability is refused without asking; a denied capability prompt refuses.
            assertIs<NappletResponse.Denied>(broker.handle(app, setOf(NappletCapability.STORAGE), publish))
            assertIs<NappletResponse.Denied>(broker.handle(app, declared, NappletProtocolJson.decodeRequest("""{"type":"storage.get","key":"k"}""")!!))
            // Neither refusal above reached the signer prompt.
            assertEquals(3, asked.size)

            // Through the router, as the session hands it the page's messages: the reply carries the signed event.
            val reply = NappletRequestRouter.route(broker, app, declared, """{"type":"relay.publish","id":"9","event":{"kind":1,"tags":[],"content":"routed"}}""", null)
            // The reply payload holds the signed event as JSON, so its content field appears
            // verbatim.
            assertTrue("\"content\":\"routed\"" in (reply as NappletRequestRouter.Outcome.Reply).payload)
            assertEquals("routed", published.last().content)
            // A subscribe request gets no direct answer: the router hands back the sub id for the
            // session to open.
            val sub = NappletRequestRouter.route(broker, app, setOf(NappletCapability.RELAY), """{"type":"relay.subscribe","subId":"s1","filters":[{"kinds":[1]}]}""", null)
            assertEquals("s1", (sub as NappletRequestRouter.Outcome.OpenSubscription).subId)
            // A file request through the router comes back as a reply.
            assertIs<NappletRequestRouter.Outcome.Reply>(NappletRequestRouter.route(broker, app, declared, """{"type":"fs.read","path":"/picked/a"}""", null))
        }
}
