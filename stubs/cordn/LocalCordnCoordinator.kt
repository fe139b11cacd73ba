// Stands in for a Cordn coordinator server: it listens on a relay for requests to its key (kind
// 21450, see CordnCoordinator) and answers them (kind 21451). It keeps, in memory, each group's
// metadata, members and message log, the key packages each user published, and the join requests;
// it checks that callers are members of the groups they read or write, hands out a member's key
// package once when someone adds them, and lists each user's groups with the key package they were
// added with. It does no MLS: messages are what the clients post. See the README, "Stand-ins".
package com.bririria.stubs.cordn

import com.bririria.cordn.client.CordnCoordinator
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.hexToByteArray
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.relay.client.INostrClient
import com.bririria.quartz.nip01Core.relay.client.NostrClient
import com.bririria.quartz.nip01Core.relay.client.listeners.IRequestListener
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.nip01Core.relay.normalizer.RelayUrlNormalizer
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.quartz.utils.TimeUtils
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

class LocalCordnCoordinator(
    private val client: INostrClient,
    private val relay: NormalizedRelayUrl,
    keyPair: KeyPair = KeyPair(),
    private val log: (String) -> Unit = ::println,
) {
    private val signer = NostrSignerInternal(keyPair)
    val pubKey: String get() = signer.pubKey
    private val subId = client.newSubId()
    private val seen = HashSet<String>()

    private class KeyPackage(
        val ref: String,
        val lastResort: Boolean,
        val createdAt: Long,
    )

    private class Group(
        var metadata: JsonElement,
    ) {
        val members = mutableListOf<String>()
        val addedWith = HashMap<String, String>()
        val log = mutableListOf<JsonObject>()
        val requests = LinkedHashMap<String, JsonObject>()
        var epoch = 0L
    }

    private val groups = HashMap<String, Group>()
    private val keyPackages = HashMap<String, MutableList<KeyPackage>>()

    private class Refused(
        message: String,
    ) : Exception(message)

    fun start(): LocalCordnCoordinator {
        val info = answer(pubKey, CordnCoordinator.INFO, JsonObject(emptyMap())).toString()
        client.publish(signer.signSync<Event>(TimeUtils.now(), ANNOUNCEMENT_KIND, arrayOf(arrayOf("relay", relay.url)), info), setOf(relay))
        val filter = Filter(kinds = listOf(CordnCoordinator.REQUEST_KIND), tags = mapOf("p" to listOf(pubKey)), since = TimeUtils.now() - 60)
        client.openReqSubscription(
            subId,
            mapOf(relay to listOf(filter)),
            object : IRequestListener {
                override fun onEvent(
                    relay: NormalizedRelayUrl,
                    event: Event,
                    isLive: Boolean,
                ) = handle(event)
            },
        )
        return this
    }

    private fun handle(event: Event) {
        val answer =
            synchronized(this) {
                if (!seen.add(event.id)) return
                try {
                    val request = Json.parseToJsonElement(event.content).jsonObject
                    val method = request["method"]!!.jsonPrimitive.content
                    val result = answer(event.pubKey, method, request["params"]?.jsonObject ?: JsonObject(emptyMap()))
                    log("$method from ${event.pubKey.take(8)}: ok")
                    buildJsonObject { put("result", result) }
                } catch (e: Exception) {
                    log("request from ${event.pubKey.take(8)} refused: ${e.message}")
                    buildJsonObject { put("error", e.message ?: e.toString()) }
                }
            }
        val reply = signer.signSync<Event>(TimeUtils.now(), CordnCoordinator.RESPONSE_KIND, arrayOf(arrayOf("p", event.pubKey), arrayOf("e", event.id)), answer.toString())
        client.publish(reply, setOf(relay))
    }

    private fun JsonObject.text(name: String) = this[name]?.jsonPrimitive?.content ?: throw Refused("missing $name")

    private fun member(
        caller: String,
        params: JsonObject,
    ): Group {
        val group = groups[params.text("gid")] ?: throw Refused("no such group")
        if (caller !in group.members) throw Refused("not a member of this group")
        return group
    }

    private fun groupInfo(group: Group) =
        buildJsonObject {
            put("metadata", group.metadata)
            put("members", JsonArray(group.members.map { JsonPrimitive(it) }))
            put("epoch", group.epoch)
        }

    private fun answer(
        caller: String,
        method: String,
        params: JsonObject,
    ): JsonElement =
        when (method) {
            CordnCoordinator.INFO -> buildJsonObject {
                put("name", "Local coordinator")
                put("description", "The stand-in coordinator on this machine")
                put("software", "LocalCordnCoordinator")
                put("maxMessageBytes", MAX_BYTES)
            }
            CordnCoordinator.GROUP_CREATE -> {
                val gid = params.text("gid")
                if (gid in groups) throw Refused("this group id is taken")
                groups[gid] = Group(params["metadata"]!!).also { it.members += caller }
                JsonObject(emptyMap())
            }
            CordnCoordinator.GROUP_LIST ->
                JsonArray(
                    groups.filterValues { caller in it.members }.map { (gid, group) ->
                        buildJsonObject {
                            put("gid", gid)
                            group.addedWith[caller]?.let { put("ref", it) }
                            group.metadata.jsonObject["name"]?.let { put("name", it) }
                        }
                    },
                )
            CordnCoordinator.GROUP_INFO -> groupInfo(member(caller, params))
            CordnCoordinator.GROUP_POST -> {
                val group = member(caller, params)
                val envelope = params["envelope"]!!.jsonObject
                if (envelope.toString().length > MAX_BYTES) throw Refused(CordnCoordinator.TOO_LARGE)
                if (envelope["pubKey"]?.jsonPrimitive?.content != caller) throw Refused("the message names another author")
                val id = envelope["id"]?.jsonPrimitive?.content
                val existing = group.log.firstOrNull { it["envelope"]!!.jsonObject["id"]?.jsonPrimitive?.content == id }
                val entry = existing ?: buildJsonObject {
                    put("envelope", envelope)
                    put("cursor", group.log.size + 1L)
                }.also { group.log += it }
                buildJsonObject { put("cursor", entry["cursor"]!!) }
            }
            CordnCoordinator.GROUP_FETCH -> {
                val group = member(caller, params)
                val after = params["after"]?.jsonPrimitive?.long ?: 0
                buildJsonObject {
                    put("messages", JsonArray(group.log.filter { it["cursor"]!!.jsonPrimitive.long > after }))
                    put("last", group.log.size.toLong())
                    put("epoch", group.epoch)
                }
            }
            CordnCoordinator.GROUP_ADD -> {
                val group = member(caller, params)
                val invitee = params.text("pubKey")
                if (invitee in group.members) throw Refused("already a member")
                val wanted = params["ref"]?.jsonPrimitive?.content
                val pool = keyPackages[invitee].orEmpty()
                val kp = (if (wanted != null) pool.firstOrNull { it.ref == wanted } else pool.firstOrNull { !it.lastResort } ?: pool.firstOrNull())
                    ?: throw Refused("no key package of ${invitee.take(8)}… here")
                if (!kp.lastResort) keyPackages[invitee]?.remove(kp)
                group.members += invitee
                group.addedWith[invitee] = kp.ref
                group.requests.remove(invitee)
                group.epoch++
                groupInfo(group)
            }
            CordnCoordinator.GROUP_REMOVE -> {
                val group = member(caller, params)
                val target = params.text("pubKey")
                if (!group.members.remove(target)) throw Refused("not a member")
                group.addedWith.remove(target)
                group.epoch++
                groupInfo(group)
            }
            CordnCoordinator.GROUP_METADATA -> {
                val group = member(caller, params)
                group.metadata = params["metadata"]!!
                group.epoch++
                groupInfo(group)
            }
            CordnCoordinator.JOIN_REQUEST -> {
                val gid = params.text("gid")
                val group = groups[gid] ?: throw Refused("no such group")
                if (caller in group.members) throw Refused("already a member")
                val ref = params.text("ref")
                if (keyPackages[caller].orEmpty().none { it.ref == ref }) throw Refused("publish the key package first")
                group.requests[caller] = buildJsonObject {
                    put("gid", gid)
                    put("pubKey", caller)
                    put("keyPackageRef", ref)
                    put("createdAt", params["createdAt"]?.jsonPrimitive?.long ?: TimeUtils.now())
                }
                JsonObject(emptyMap())
            }
            CordnCoordinator.JOIN_LIST -> JsonArray(member(caller, params).requests.values.toList())
            CordnCoordinator.JOIN_DECLINE -> {
                member(caller, params).requests.remove(params.text("pubKey"))
                JsonObject(emptyMap())
            }
            CordnCoordinator.KEY_PACKAGE_PUBLISH -> {
                keyPackages.getOrPut(caller) { mutableListOf() } +=
                    KeyPackage(params.text("ref"), params["lastResort"]?.jsonPrimitive?.boolean ?: false, params["createdAt"]?.jsonPrimitive?.long ?: TimeUtils.now())
                JsonObject(emptyMap())
            }
            CordnCoordinator.KEY_PACKAGE_LIST ->
                JsonArray(
                    keyPackages[caller].orEmpty().map {
                        buildJsonObject {
                            put("ref", it.ref)
                            put("lastResort", it.lastResort)
                            put("createdAt", it.createdAt)
                        }
                    },
                )
            CordnCoordinator.KEY_PACKAGE_WITHDRAW -> {
                val refs = params["refs"]!!.jsonArray.map { it.jsonPrimitive.content }.toSet()
                keyPackages[caller]?.removeAll { it.ref in refs }
                JsonObject(emptyMap())
            }
            CordnCoordinator.KEY_PACKAGE_HOLDERS -> {
                val asked = params["pubKeys"]!!.jsonArray.map { it.jsonPrimitive.content }
                buildJsonArray { asked.filter { keyPackages[it].orEmpty().isNotEmpty() }.forEach { add(JsonPrimitive(it)) } }
            }
            CordnCoordinator.PURGE -> {
                keyPackages.remove(caller)
                groups.values.forEach { group ->
                    group.requests.remove(caller)
                    if (group.members.remove(caller)) group.epoch++
                }
                JsonObject(emptyMap())
            }
            else -> throw Refused("unknown method $method")
        }

    companion object {
        const val MAX_BYTES = 256 * 1024

        /** The replaceable announcement clients discover coordinators by (CordnCoordinatorDiscovery). */
        const val ANNOUNCEMENT_KIND = 11450
    }
}

/** `CORDN_RELAY` (default ws://127.0.0.1:7777); `CORDN_SECRET` (hex) keeps the coordinator's key across runs. */
fun main() {
    val relay = RelayUrlNormalizer.normalizeOrNull(System.getenv("CORDN_RELAY") ?: "ws://127.0.0.1:7777")!!
    val client = NostrClient()
    client.connect(setOf(relay))
    val keyPair = System.getenv("CORDN_SECRET")?.let { KeyPair(it.hexToByteArray()) } ?: KeyPair()
    val coordinator = LocalCordnCoordinator(client, relay, keyPair).start()
    println("Cordn coordinator ${coordinator.pubKey} on $relay")
    Thread.currentThread().join()
}
