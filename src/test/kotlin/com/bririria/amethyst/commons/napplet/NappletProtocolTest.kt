/*
 * Covers the JSON bridge between a napplet and its host. Incoming messages are decoded into typed
 * requests, or into null when malformed or unknown, and replies are encoded with a "<type>.result"
 * type. The second test drives the intent dispatcher. An invoke is answered to its source, and the
 * handler napplet is launched. The payload is held until that handler sends Ready and is then sent
 * to it.
 */
package com.bririria.amethyst.commons.napplet

import com.bririria.amethyst.commons.napplet.protocol.NappletIntentRequest
import com.bririria.amethyst.commons.napplet.protocol.NappletProtocolJson
import com.bririria.amethyst.commons.napplet.protocol.NappletRequest
import com.bririria.amethyst.commons.napplet.protocol.NappletResponse
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.quartz.nip5aStaticWebsites.aggregateHash
import com.bririria.quartz.nip5aStaticWebsites.tags.PathTag
import com.bririria.quartz.nip5dNapplets.NappletManifest
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class NappletProtocolTest {
    @Test
    fun bridgeMessagesDecodeToRequestsAndRepliesCarryTheirType() {
        // The event object's kind, tags and content become the Publish fields; the message id is
        // not part of the request.
        val publish = NappletProtocolJson.decodeRequest("""{"type":"relay.publish","id":"7","event":{"kind":1,"tags":[["t","x"]],"content":"hi"}}""")
        assertEquals(NappletRequest.Publish(1, arrayOf(arrayOf("t", "x")), "hi"), publish)
        // `readId` works on the raw message and does not need an `event`.
        assertEquals("7", NappletProtocolJson.readId("""{"type":"relay.publish","id":"7"}"""))
        val sign = NappletProtocolJson.decodeRequest("""{"type":"signer.signEvent","event":{"kind":7,"tags":[],"content":"+","created_at":5}}""")
        // `created_at` is carried into SignEvent, here as 5.
        assertEquals(NappletRequest.SignEvent(7, emptyArray(), "+", 5), sign)
        assertEquals(NappletRequest.FsPick(NappletRequest.FsPickKind.FILE), NappletProtocolJson.decodeRequest("""{"type":"fs.pickFile"}"""))
        // A missing kind makes the whole request null instead of defaulting.
        assertNull(NappletProtocolJson.decodeRequest("""{"type":"relay.publish","event":{"content":"no kind"}}"""))
        assertNull(NappletProtocolJson.decodeRequest("""{"type":"wallet.steal"}"""))
        // Non-JSON input yields null instead of throwing.
        assertNull(NappletProtocolJson.decodeRequest("not json"))

        val denied = Json.parseToJsonElement(NappletProtocolJson.encodeResponse("relay.publish", NappletResponse.Denied(NappletCapability.RELAY, "user denied"))).jsonObject
        assertEquals("relay.publish.result", denied["type"]!!.jsonPrimitive.content)
        // The error field holds the fixed word "denied", not the reason text given to Denied.
        assertEquals("denied", denied["error"]!!.jsonPrimitive.content)
    }

    @Test
    fun anIntentGoesToTheStarredHandlerOnceItIsReady(): Unit =
        runBlocking {
            val signer = NostrSignerInternal(KeyPair())
            val index = PathTag("/index.html", "33".repeat(32))
            // This manifest makes it a handler: it requires intent, has an archetype, and names
            // the convention in an `intent` tag.
            val manifest =
                signer.sign<Event>(
                    1,
                    35129,
                    arrayOf(arrayOf("d", "share"), index.toTagArray(), arrayOf("x", aggregateHash(listOf(index)), "aggregate"), arrayOf("requires", "intent"), arrayOf("archetype", "share"), arrayOf("intent", "napplet:share/send")),
                    "",
                ).let { Event.fromJson(it.toJson()) } as NappletManifest
            // `handlerOf` returns null for a manifest that is not a handler, and `listOfNotNull`
            // drops it.
            val catalog = NappletIntentCatalog(listOfNotNull(NappletIntentCatalog.handlerOf(manifest)))
            val launched = mutableListOf<String>()
            // The launcher records each handler id and returns "handler", which is the same key
            // the Ready call below passes as its sender.
            val dispatcher = NappletIntentDispatcher<String>({ catalog }, { handler -> launched.add(handler.id); "handler" })
            val source = NappletIdentity(authorPubKey = "b".repeat(64), identifier = "notes")
            val invoke = NappletProtocolJson.decodeIntent("""{"type":"intent.invoke","id":"1","convention":"napplet:share/send","payload":{"text":"hi"}}""") as NappletIntentRequest.Invoke
            // The source's send callback does nothing here; the reply to the invoke comes back as
            // the return value instead.
            val reply = Json.parseToJsonElement(dispatcher.handle("source", source, {}, invoke)!!).jsonObject
            assertEquals("true", reply["delivered"]!!.jsonPrimitive.content)
            // The handler id is the kind:author:d coordinate, without the aggregate hash.
            assertEquals(listOf("35129:${signer.pubKey}:share"), launched)

            val delivered = mutableListOf<String>()
            // Ready from the launched handler sends the held payload through the callback given
            // with it, exactly once.
            dispatcher.handle("handler", source, { delivered.add(it) }, NappletIntentRequest.Ready)
            assertEquals(1, delivered.size)
            assertTrue("\"text\":\"hi\"" in delivered.single())

            // No manifest in the catalog declares this convention, and the invoke carries no
            // payload.
            val none = NappletProtocolJson.decodeIntent("""{"type":"intent.invoke","id":"2","convention":"napplet:pay/send"}""") as NappletIntentRequest.Invoke
            assertEquals("no handler", Json.parseToJsonElement(dispatcher.handle("source", source, {}, none)!!).jsonObject["error"]!!.jsonPrimitive.content)
        }
}
