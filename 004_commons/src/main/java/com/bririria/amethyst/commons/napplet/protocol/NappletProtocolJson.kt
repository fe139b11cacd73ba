/*
 * Encodes and decodes the JSON text that crosses the napplet bridge. Each call parses its input
 * into one object; [decodeRequest], [decodeIntent] and [decodeInc] map the `type` to a typed
 * request and return null for anything unknown or malformed instead of throwing. Replies go
 * through [reply], which sets the `.result` type and leaves every other field, including any id,
 * to the body. Pushed messages such as `relay.event`, `theme.changed`, `intent.deliver` and the
 * `inc.*` events are built directly with their own type. Free-form payloads are kept as JSON text
 * on this side and parsed back into elements when sent.
 */
package com.bririria.amethyst.commons.napplet.protocol

import com.bririria.amethyst.commons.napplet.NappletCapability
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.relay.filters.Filter
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlin.io.encoding.Base64

/**
 * The bridge's wire format: each message is a JSON object `{"type": "<domain>.<method>", "id": …,
 * …fields}`; a reply is `{"type": "<type>.result", "id": …, …}` or, on failure,
 * `{"type": "<type>.result", "id": …, "error": …}`. Pushed events carry no id.
 */
object NappletProtocolJson {
    /**
     * Non-object JSON and parse errors both give null, so callers need only one null check.
     */
    private fun parse(payload: String): JsonObject? = runCatching { Json.parseToJsonElement(payload) as? JsonObject }.getOrNull()

    /**
     * Only string primitives count, so `"id": 5` gives null here; this is why the id readers fall
     * back to [long].
     */
    private fun JsonObject.str(name: String): String? = (this[name] as? JsonPrimitive)?.takeIf { it.isString }?.content

    /**
     * The primitive's content is read as a number, so both 5 and "5" give 5. Values that are not
     * numeric or not primitives give null.
     */
    private fun JsonObject.long(name: String): Long? = (this[name] as? JsonPrimitive)?.longOrNull

    /**
     * Elements that are not primitives, and JSON nulls, are dropped; numbers and booleans come
     * back as their text.
     */
    private fun JsonObject.strings(name: String): List<String> = (this[name] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()

    /**
     * Returns the payload serialized back to JSON text, or null when it is absent or JSON null.
     * `{"a":1}` stays `{"a":1}`, and the string hi keeps its quotes as `"hi"`.
     */
    private fun payloadOf(obj: JsonObject): String? = obj["payload"]?.takeIf { it !is JsonNull }?.toString()

    /**
     * Accepts a string or a numeric id; 7 becomes "7".
     */
    fun readId(payload: String): String? = parse(payload)?.let { it.str("id") ?: it.long("id")?.toString() }

    fun readType(payload: String): String? = parse(payload)?.str("type")

    /**
     * A tag that is not an array, or a tag element that is not a primitive, throws. Inside
     * [decodeRequest] that turns the whole request into null.
     */
    private fun tagsOf(event: JsonObject): Array<Array<String>> =
        (event["tags"] as? JsonArray)
            ?.map { tag -> (tag as JsonArray).map { it.jsonPrimitive.content }.toTypedArray() }
            ?.toTypedArray() ?: emptyArray()

    /**
     * A `filters` array takes precedence over a single `filter` object, which is wrapped into a
     * one-element list. With neither present, the result is an empty list.
     */
    private fun filtersOf(obj: JsonObject): List<Filter> =
        ((obj["filters"] as? JsonArray) ?: (obj["filter"] as? JsonObject)?.let { JsonArray(listOf(it)) })
            ?.map { Filter.fromJson(it.jsonObject) }
            .orEmpty()

    /** The host request a bridge message asks for, or null when its type is not one the host knows. */
    fun decodeRequest(payload: String): NappletRequest? {
        // An unparsable payload, or a type that is not a string, returns null before any other
        // field is read.
        val obj = parse(payload) ?: return null
        val type = obj.str("type") ?: return null
        val event = obj["event"] as? JsonObject
        // Required fields are unwrapped with `!!`, so a missing or mistyped field throws. The
        // catch turns that into null, the same result as an unknown type.
        return runCatching {
            // For `signer.signEvent`, a missing `created_at` is filled with the current Unix time
            // in seconds. `notify.dismiss` takes `notificationId`, and falls back to `key` when it
            // is absent.
            when (type) {
                "identity.getPublicKey", "signer.getPublicKey" -> NappletRequest.GetPublicKey
                "signer.signEvent" ->
                    NappletRequest.SignEvent(
                        event!!["kind"]!!.jsonPrimitive.intOrNull!!,
                        tagsOf(event),
                        event.str("content").orEmpty(),
                        event.long("created_at") ?: (System.currentTimeMillis() / 1000),
                    )
                "signer.nip44Encrypt" -> NappletRequest.Nip44Encrypt(obj.str("pubkey")!!, obj.str("plaintext")!!)
                "signer.nip44Decrypt" -> NappletRequest.Nip44Decrypt(obj.str("pubkey")!!, obj.str("ciphertext")!!)
                "relay.publish" -> NappletRequest.Publish(event!!["kind"]!!.jsonPrimitive.intOrNull!!, tagsOf(event), event.str("content").orEmpty())
                "relay.query" -> NappletRequest.QueryEvents(filtersOf(obj))
                "relay.subscribe" -> NappletRequest.Subscribe(filtersOf(obj))
                "storage.get" -> NappletRequest.StorageGet(obj.str("key")!!)
                "storage.set" -> NappletRequest.StorageSet(obj.str("key")!!, obj.str("value")!!)
                "storage.remove" -> NappletRequest.StorageRemove(obj.str("key")!!)
                "storage.keys" -> NappletRequest.StorageKeys()
                "theme.get" -> NappletRequest.ThemeGet
                "notify.create" -> NappletRequest.NotifyCreate(obj.str("title").orEmpty(), obj.str("body").orEmpty())
                "notify.list" -> NappletRequest.NotifyList
                "notify.dismiss" -> NappletRequest.NotifyDismiss(obj.str("notificationId") ?: obj.str("key")!!)
                "fs.info" -> NappletRequest.FsInfo
                "fs.stat" -> NappletRequest.FsStat(obj.str("path")!!)
                "fs.read" -> NappletRequest.FsRead(obj.str("path")!!, obj.long("offset"), obj.long("length"))
                "fs.list" -> NappletRequest.FsList(obj.str("path")!!)
                else ->
                    NappletRequest.FsPickKind.entries.firstOrNull { "fs.${it.wire}" == type }?.let {
                        // Types not listed above are checked against `fs.<wire>` for each pick
                        // kind. An empty or absent `permissions` list becomes null in the options.
                        NappletRequest.FsPick(it, com.bririria.amethyst.commons.napplet.fs.NappletFsPickOptions(permissions = obj.strings("permissions").ifEmpty { null }))
                    }
            }
        }.getOrNull()
    }

    private fun reply(
        type: String,
        body: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit,
    ): String =
        buildJsonObject {
            // `relay.query` becomes `relay.query.result`, and a type that already ends in
            // `.result` is kept as it is, so callers may pass either form.
            put("type", if (type.endsWith(".result")) type else "$type.result")
            body()
        }.toString()

    /**
     * The event's own JSON text is parsed back into an element, so it nests as an object and not
     * as a quoted string.
     */
    private fun eventJson(event: Event): JsonElement = Json.parseToJsonElement(event.toJson())

    /** The reply to a request of [type]. */
    fun encodeResponse(
        type: String,
        response: NappletResponse,
    ): String =
        reply(type) {
            // Each response kind maps to fixed field names. The raw text of a
            // [NappletResponse.Json] must be valid JSON, or encoding throws. Kinds not listed here
            // give an `unsupported: <class name>` error.
            when (response) {
                is NappletResponse.PublicKey -> put("pubkey", response.pubkey)
                is NappletResponse.Published -> {
                    put("event", eventJson(response.event))
                    // Relays are listed as plain URL strings.
                    put("relays", JsonArray(response.relays.map(::JsonPrimitive)))
                }
                is NappletResponse.Events -> put("events", JsonArray(response.events.map(::eventJson)))
                is NappletResponse.StorageValue -> put("value", response.value)
                is NappletResponse.Text -> put("value", response.value)
                is NappletResponse.Strings -> put("values", JsonArray(response.values.map(::JsonPrimitive)))
                is NappletResponse.Json -> put("value", Json.parseToJsonElement(response.raw))
                is NappletResponse.Theme -> {
                    put("background", response.background)
                    put("text", response.text)
                    put("primary", response.primary)
                }
                is NappletResponse.NotifyCreated -> put("notificationId", response.id)
                is NappletResponse.NotifyListed ->
                    put(
                        "notifications",
                        buildJsonArray {
                            // Each notification becomes `{id, title, body}`.
                            response.notifications.forEach { n -> add(buildJsonObject { put("id", n.id); put("title", n.title); put("body", n.body) }) }
                        },
                    )
                is NappletResponse.Subscribed, NappletResponse.Done -> put("ok", true)
                is NappletResponse.Denied -> {
                    // A denial carries the `error` value `denied` together with the capability's
                    // wire name and the reason, so a page can tell it apart from other failures.
                    put("error", "denied")
                    put("capability", response.capability.wire)
                    put("message", response.reason)
                }
                is NappletResponse.Unsupported -> put("error", "unsupported: ${response.operation}")
                is NappletResponse.Failed -> put("error", response.reason)
                is NappletResponse.FsPicked -> put("entries", JsonArray(response.entries.map(::fsEntry)))
                is NappletResponse.FsMetadata -> put("entry", fsEntry(response.entry))
                is NappletResponse.FsReadResult -> {
                    // The bytes go out as standard Base64 text, and `offset` and `eof` tell the
                    // caller where to continue.
                    put("data", Base64.encode(response.bytes))
                    put("offset", response.offset)
                    put("eof", response.eof)
                    // The size is written only when it is known.
                    response.size?.let { put("size", it) }
                }
                is NappletResponse.FsInfoResult -> {
                    // Roots are sent as directory entries with no size.
                    put("roots", JsonArray(response.roots.map { fsEntry(NappletResponse.FsEntry(it.path, it.name, it.permissions, kind = "directory")) }))
                    put("maxReadBytes", response.maxReadBytes)
                    put("maxWriteBytes", response.maxWriteBytes)
                }
                is NappletResponse.FsWritten -> put("bytesWritten", response.bytesWritten)
                is NappletResponse.FsFailure -> put("error", response.error)
                else -> put("error", "unsupported: ${response::class.simpleName}")
            }
        }

    /**
     * Every fs entry is sent in this shape, and `size` is left out when it is null.
     */
    private fun fsEntry(e: NappletResponse.FsEntry) =
        buildJsonObject {
            put("path", e.path)
            put("name", e.name)
            put("kind", e.kind)
            e.size?.let { put("size", it) }
            put("permissions", JsonArray(e.permissions.map(::JsonPrimitive)))
        }

    /** A live subscription's event, pushed without an id. */
    fun encodeSubscriptionEvent(
        subId: String,
        event: Event,
    ): String = buildJsonObject { put("type", "relay.event"); put("subId", subId); put("event", eventJson(event)) }.toString()

    fun encodeThemeChanged(
        background: String,
        text: String,
        primary: String,
    ): String = buildJsonObject { put("type", "theme.changed"); put("background", background); put("text", text); put("primary", primary) }.toString()

    // ── intents ──

    fun decodeIntent(payload: String): NappletIntentRequest? {
        val obj = parse(payload) ?: return null
        // Accepts a string or a numeric id.
        val id = obj.str("id") ?: obj.long("id")?.toString()
        // `intent.ready` needs no id. The other intents return null when the id or one of their
        // required fields is missing.
        return when (obj.str("type")) {
            "intent.ready" -> NappletIntentRequest.Ready
            "intent.available" -> NappletIntentRequest.Available(id ?: return null, obj.str("archetype") ?: return null)
            "intent.handlers" -> NappletIntentRequest.Handlers(id ?: return null)
            "intent.invoke" -> {
                // For example, `napplet:share/text` gives archetype `share` and action `text`.
                // `napplet:share`, which has no slash, gives archetype `share` and an empty
                // action. The full convention is passed on unchanged.
                val convention = obj.str("convention") ?: return null
                NappletIntentRequest.Invoke(
                    id = id ?: return null,
                    archetype = convention.removePrefix("napplet:").substringBefore('/'),
                    action = convention.substringAfter('/', ""),
                    convention = convention,
                    payload = payloadOf(obj),
                    handler = obj.str("handler"),
                    hintAddress = obj.str("hint"),
                )
            }
            else -> null
        }
    }

    /**
     * One archetype with its candidate handlers, where each candidate lists the conventions of its
     * contracts.
     */
    private fun availability(a: IntentAvailability) =
        buildJsonObject {
            put("archetype", a.archetype)
            put(
                "candidates",
                buildJsonArray {
                    a.candidates.forEach { c ->
                        add(
                            buildJsonObject {
                                put("id", c.id)
                                put("title", c.title)
                                put("isDefault", c.isDefault)
                                put("contracts", JsonArray(c.contracts.map { JsonPrimitive(it.convention) }))
                            },
                        )
                    }
                },
            )
        }

    /**
     * `available` is true exactly when the archetype has at least one candidate.
     */
    fun encodeIntentAvailableResult(a: IntentAvailability): String = reply("intent.available") { put("available", a.candidates.isNotEmpty()); put("availability", availability(a)) }

    fun encodeIntentHandlersResult(all: List<IntentAvailability>): String = reply("intent.handlers") { put("handlers", JsonArray(all.map(::availability))) }

    fun encodeIntentInvokeResult(
        request: NappletIntentRequest.Invoke,
        handlerId: String? = null,
        reason: String? = null,
    ): String =
        reply("intent.invoke") {
            put("convention", request.convention)
            // Delivery counts as failed whenever a reason is given, whether or not a handler id is
            // also given.
            put("delivered", reason == null)
            handlerId?.let { put("handler", it) }
            reason?.let { put("error", it) }
        }

    fun encodeIntentDeliver(
        source: String,
        archetype: String,
        action: String,
        convention: String,
        payload: String?,
    ): String =
        buildJsonObject {
            // This message has no id, because it is not a reply to the napplet that receives it.
            put("type", "intent.deliver")
            put("source", source)
            put("archetype", archetype)
            put("action", action)
            put("convention", convention)
            // The payload text is parsed again, and null or unparsable text goes out as JSON null.
            put("payload", JsonObjectPayload(payload))
        }.toString()

    /**
     * A plain error reply for any intent type.
     */
    fun encodeIntentFailure(
        type: String,
        reason: String,
    ): String = reply(type) { put("error", reason) }

    // ── inter-napplet communication ──

    fun decodeInc(payload: String): NappletIncRequest? {
        val obj = parse(payload) ?: return null
        // Unlike intents, a missing id does not reject the message here; it becomes an empty
        // string.
        val id = obj.str("id") ?: obj.long("id")?.toString() ?: ""
        // Each message returns null when its topic, target or channel id is missing.
        // `inc.channel.broadcast` needs only a payload, and that payload may be null.
        return when (obj.str("type")) {
            "inc.subscribe" -> NappletIncRequest.Subscribe(id, obj.str("topic") ?: return null)
            "inc.unsubscribe" -> NappletIncRequest.Unsubscribe(obj.str("topic") ?: return null)
            "inc.emit" -> NappletIncRequest.Emit(obj.str("topic") ?: return null, payloadOf(obj))
            "inc.channel.open" -> NappletIncRequest.ChannelOpen(id, obj.str("target") ?: return null)
            "inc.channel.emit" -> NappletIncRequest.ChannelEmit(obj.str("channelId") ?: return null, payloadOf(obj))
            "inc.channel.broadcast" -> NappletIncRequest.ChannelBroadcast(payloadOf(obj))
            "inc.channel.list" -> NappletIncRequest.ChannelList(id)
            "inc.channel.close" -> NappletIncRequest.ChannelClose(obj.str("channelId") ?: return null)
            else -> null
        }
    }

    /**
     * Turns payload text back into JSON. A string payload from [payloadOf] still has its quotes,
     * so it comes back as a JSON string.
     */
    private fun JsonObjectPayload(payload: String?): JsonElement = payload?.let { runCatching { Json.parseToJsonElement(it) }.getOrNull() } ?: JsonNull

    /**
     * `ok` is true exactly when no error is given.
     */
    fun encodeIncSubscribeResult(error: String? = null): String = reply("inc.subscribe") { put("ok", error == null); error?.let { put("error", it) } }

    /**
     * A pushed topic message that names its sender.
     */
    fun encodeIncEvent(
        topic: String,
        payload: String?,
        sender: String,
    ): String = buildJsonObject { put("type", "inc.event"); put("topic", topic); put("sender", sender); put("payload", JsonObjectPayload(payload)) }.toString()

    /**
     * `channelId` and `peer` are written as JSON null when they are absent, for example when an
     * open fails.
     */
    fun encodeIncChannelOpenResult(
        channelId: String?,
        peer: String?,
        error: String? = null,
    ): String = reply("inc.channel.open") { put("channelId", channelId); put("peer", peer); error?.let { put("error", it) } }

    /**
     * A pushed message that announces an opened channel and its peer.
     */
    fun encodeIncChannelOpened(
        channelId: String,
        peer: String,
    ): String = buildJsonObject { put("type", "inc.channel.opened"); put("channelId", channelId); put("peer", peer) }.toString()

    fun encodeIncChannelEvent(
        channelId: String,
        sender: String,
        payload: String?,
    ): String = buildJsonObject { put("type", "inc.channel.event"); put("channelId", channelId); put("sender", sender); put("payload", JsonObjectPayload(payload)) }.toString()

    /**
     * Each pair is `(channelId, peer)`.
     */
    fun encodeIncChannelListResult(channels: List<Pair<String, String>>): String =
        reply("inc.channel.list") { put("channels", buildJsonArray { channels.forEach { (id, peer) -> add(buildJsonObject { put("channelId", id); put("peer", peer) }) } }) }

    /**
     * `reason` is left out when it is null.
     */
    fun encodeIncChannelClosed(
        channelId: String,
        reason: String? = null,
    ): String = buildJsonObject { put("type", "inc.channel.closed"); put("channelId", channelId); reason?.let { put("reason", it) } }.toString()

    /** The capability a request type's domain names (`relay.publish` → RELAY). */
    fun capabilityOf(type: String): NappletCapability? = NappletCapability.fromWire(type.substringBefore('.'))
}
