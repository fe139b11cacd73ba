/*
 * Keeps the account's Marmot groups in one state map from group id to MarmotGroup and feeds it
 * from two directions. Outgoing messages go through send, which seals an inner event, applies it
 * here and publishes it. Incoming events arrive through the subscription opened by start and are
 * handled by ingest, which joins groups from welcomes and decrypts group events into apply. apply
 * is the single place that enforces the admin rules and deduplication. Group events that arrive
 * before their welcome wait in pending. Every time a group is added, the subscription is rebuilt
 * so its h filter covers the new id.
 */
package com.bririria.amethyst.commons.model.marmotGroups

import com.bririria.amethyst.commons.model.Account
import com.bririria.crypto.sha2.sha256
import com.bririria.marmot.GroupEventResult
import com.bririria.marmot.mip01Groups.MarmotGroupImageCipher
import com.bririria.quartz.nipB7Blossom.BlossomAuthorizationEvent
import com.bririria.quartz.nipB7Blossom.BlossomClient
import com.bririria.marmot.OutboundGroupEvent
import com.bririria.marmot.client.MarmotIngestResult
import com.bririria.marmot.client.MarmotPublisher
import com.bririria.marmot.client.TextMessageBundle
import com.bririria.marmot.foundation.appEvents.MarmotAdminDeletion
import com.bririria.marmot.foundation.appEvents.MarmotPolls
import com.bririria.marmot.foundation.appEvents.MarmotSystemEvent
import com.bririria.marmot.foundation.appEvents.MarmotSystemType
import com.bririria.quartz.marmot.mip00KeyPackages.LegacyKeyPackageEvent
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.toHexKey
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.crypto.Nip01Crypto
import com.bririria.quartz.nip01Core.relay.client.listeners.IRequestListener
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.nip01Core.relay.normalizer.RelayUrlNormalizer
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.quartz.utils.TimeUtils
import com.bririria.stubs.marmot.MlsGroupStandIn
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** One encrypted group as this account knows it: its members, admins and the messages (unsigned inner events) read so far. */
data class MarmotGroup(
    val id: String,
    val name: String,
    val secret: ByteArray,
    val relays: Set<NormalizedRelayUrl>,
    val members: List<String>,
    val admins: Set<String>,
    val messages: List<Event> = emptyList(),
    val removed: Set<String> = emptySet(),
    val image: MarmotGroupImage? = null,
)

/**
 * The account's Marmot groups (MIP-00…03): key packages (443) and their relay list (10051),
 * welcomes (444) and group events (445, `h` = group id, signed by a one-time key). The group
 * encryption itself is [MlsGroupStandIn].
 */
class MarmotGroups(
    private val account: Account,
) {
    /**
     * Replaced as a whole through update, so readers of groups always see one consistent map.
     */
    private val state = MutableStateFlow<Map<String, MarmotGroup>>(emptyMap())
    val groups: StateFlow<Map<String, MarmotGroup>> = state

    /**
     * One id for the whole lifetime, so each subscribe reopens the same subscription with the new
     * filters.
     */
    private val subId = account.client.newSubId()

    /** Where the group events go: the account's relay client. */
    private val publisher = MarmotPublisher { event, relays -> relays.isNotEmpty().also { if (it) account.client.publish(event, relays) } }

    /** Group events that came before the welcome of their group. */
    private val pending = java.util.concurrent.ConcurrentLinkedQueue<Event>()

    /**
     * Makes start a one-time call; createGroup and ingest resubscribe only after it has run.
     */
    private var started = false

    /** The relays [start] listens on. */
    private var listenRelays: Set<NormalizedRelayUrl> = emptySet()

    /** Listens on the account's relays for welcomes to this account and for group events of its groups. */
    fun start(relays: Set<NormalizedRelayUrl> = account.homeRelays.flow.value) {
        if (started) return
        started = true
        listenRelays = relays
        subscribe()
    }

    private fun subscribe() {
        // With no groups yet, only the welcome filter is sent, because an h filter with no values
        // would be empty.
        val groupFilter = state.value.keys.takeIf { it.isNotEmpty() }?.let { Filter(kinds = listOf(GROUP_EVENT_KIND), tags = mapOf("h" to it.toList())) }
        val filters = listOfNotNull(Filter(kinds = listOf(WELCOME_KIND), tags = mapOf("p" to listOf(account.pubKey))), groupFilter)
        account.client.openReqSubscription(
            subId,
            listenRelays.associateWith { filters },
            object : IRequestListener {
                override fun onEvent(
                    relay: NormalizedRelayUrl,
                    event: Event,
                    isLive: Boolean,
                ) {
                    // Each event is ingested in its own coroutine on the account scope, and
                    // failures are swallowed so one bad event does not stop the listener.
                    account.scope.launch { runCatching { ingest(event) } }
                }
            },
        )
    }

    /** Publishes the KeyPackage relay list (10051) built from the outbox relays, then a key package (443) naming them. */
    suspend fun saveKeyPackageRelayListFromOutbox() {
        val relays = account.outboxRelays.flow.value
        // Throws before publishing anything when there are no outbox relays.
        check(relays.isNotEmpty()) { "The account has no outbox relays" }
        // The relay list goes out before the key package, which names the same relays in its
        // relays tag.
        account.sendMyPublicAndPrivateOutbox(account.sign(EventTemplate<Event>(TimeUtils.now(), KEY_PACKAGE_RELAYS_KIND, relays.map { arrayOf("relay", it.url) }.toTypedArray(), "")))
        val tags =
            arrayOf(
                arrayOf("mls_protocol_version", "1.0"),
                arrayOf("mls_ciphersuite", "0x0001"),
                arrayOf("mls_extensions", "0xf2ee", "0x000a"),
                arrayOf("encoding", "base64"),
                arrayOf("relays") + relays.map { it.url },
                arrayOf("-"),
            )
        account.sendMyPublicAndPrivateOutbox(account.sign(EventTemplate<Event>(TimeUtils.now(), LegacyKeyPackageEvent.KIND, tags, MlsGroupStandIn.keyPackageContent())))
    }

    /** Creates a group of this account and [members], sends each a welcome and returns the group id. */
    suspend fun createGroup(
        name: String,
        members: List<String>,
        membersAreAdmins: Boolean,
    ): String {
        require(name.isNotBlank()) { "The group needs a name" }
        require(members.isNotEmpty()) { "Add at least one member" }
        val relays = account.outboxRelays.flow.value
        val group =
            MarmotGroup(
                id = KeyPair().pubKey.toHexKey(),
                name = name.trim(),
                secret = MlsGroupStandIn.newGroupSecret(),
                relays = relays,
                members = (listOf(account.pubKey) + members).distinct(),
                admins = setOf(account.pubKey) + (if (membersAreAdmins) members else emptyList()),
            )
        state.update { it + (group.id to group) }
        // Resubscribes so events with the new group's h tag are heard.
        if (started) subscribe()
        for (member in members) {
            // Picks the newest cached key package of the member; when none is cached, the welcome
            // goes out without an e tag.
            val keyPackage = account.cache.notesMatching(Filter(authors = listOf(member), kinds = listOf(LegacyKeyPackageEvent.KIND))).mapNotNull { it.event }.maxByOrNull { it.createdAt }
            val tags = listOfNotNull(arrayOf("p", member), keyPackage?.let { arrayOf("e", it.id) }, arrayOf("relays") + relays.map { it.url }).toTypedArray()
            // The welcome JSON, which carries the group secret, is encrypted to the member with
            // NIP-44.
            val welcome = account.sign(EventTemplate<Event>(TimeUtils.now(), WELCOME_KIND, tags, account.signer.nip44Encrypt(welcomeJson(group), member)))
            // Sent to the outbox relays plus the relays that account.inboxesOf gives for the
            // welcome.
            publisher.publish(welcome, relays + account.inboxesOf(welcome))
        }
        return group.id
    }

    suspend fun sendText(
        groupId: String,
        text: String,
    ): TextMessageBundle = send(groupId, CHAT_KIND, emptyArray(), text)

    /** Sends a poll; null (with [onError] told why) when the draft breaks the poll rules. */
    suspend fun sendPoll(
        groupId: String,
        question: String,
        labels: List<String>,
        type: MarmotPolls.PollType,
        endsAt: Long?,
        onError: (MarmotPolls.BuildError) -> Unit = {},
    ): TextMessageBundle? {
        val now = TimeUtils.now()
        // The same now is used for the poll tags and for the event's created time.
        val tags = MarmotPolls.pollTags(now, question, labels, type, endsAt, onError) ?: return null
        return send(groupId, MarmotPolls.KIND_POLL, tags, question, now)
    }

    suspend fun vote(
        groupId: String,
        pollId: String,
        optionIds: List<String>,
    ): TextMessageBundle? = MarmotPolls.responseTags(pollId, optionIds)?.let { send(groupId, MarmotPolls.KIND_POLL_RESPONSE, it, "") }

    /** An admin removes [targetId] for everyone (kind 4891). */
    suspend fun removeMessage(
        groupId: String,
        targetId: String,
    ): TextMessageBundle {
        // Checked against the local admin set; apply checks the author again on every device that
        // receives it.
        check(account.pubKey in group(groupId).admins) { "Only admins can remove messages" }
        return send(groupId, MarmotAdminDeletion.KIND, MarmotAdminDeletion.tags(targetId), MarmotAdminDeletion.CONTENT)
    }

    suspend fun revokeAdmin(
        groupId: String,
        pubkey: String,
    ): TextMessageBundle {
        val group = group(groupId)
        check(account.pubKey in group.admins) { "Only admins can revoke admin rights" }
        check(pubkey in group.admins) { "This member is not an admin" }
        return send(groupId, MarmotSystemEvent.KIND, MarmotSystemEvent.tags(MarmotSystemType.ADMIN_REMOVED, pubkey), "Admin rights revoked")
    }

    /**
     * An admin sets the group picture: [picture] sealed with a new key and nonce
     * ([MarmotGroupImageCipher]) is uploaded to the default media server, and a system event
     * carries `image` [sha256 of the blob, key hex, nonce hex] to the members.
     */
    suspend fun setGroupImage(
        groupId: String,
        picture: ByteArray,
    ): TextMessageBundle {
        check(account.pubKey in group(groupId).admins) { "Only admins can change the group picture" }
        // Throws when no media server is set, before any key is made or anything is uploaded.
        val server = account.settings.defaultFileServer.baseUrl.ifEmpty { throw IllegalStateException("Add a media server first") }
        val key = MlsGroupStandIn.newGroupSecret()
        // The nonce is the first 12 bytes of a second new secret.
        val nonce = MlsGroupStandIn.newGroupSecret().copyOf(12)
        val encrypted = MarmotGroupImageCipher(key, nonce).encrypt(picture)
        // The hash is taken over the encrypted bytes, so it names the blob as it is stored and
        // authorizes that exact upload.
        val hash = sha256(encrypted).toHexKey()
        val auth = BlossomAuthorizationEvent.createUploadAuth(hash, encrypted.size.toLong(), "Group picture", account.signer)
        BlossomClient().upload(server, encrypted, "application/octet-stream", auth.toAuthorizationHeader())
        // The image tag holds the hash, the key and the nonce as hex, which apply reads back into
        // a MarmotGroupImage.
        val tags = MarmotSystemEvent.tags(MarmotSystemType.GROUP_AVATAR_CHANGED) + arrayOf(arrayOf("image", hash, key.toHexKey(), nonce.toHexKey()))
        return send(groupId, MarmotSystemEvent.KIND, tags, "The group picture was changed")
    }

    private fun group(groupId: String) = state.value[groupId] ?: throw IllegalArgumentException("Unknown group")

    /** Seals [content] as an unsigned inner event into a kind-445 group event, applies it here and publishes it. */
    private suspend fun send(
        groupId: String,
        kind: Int,
        tags: Array<Array<String>>,
        content: String,
        createdAt: Long = TimeUtils.now(),
    ): TextMessageBundle {
        val group = group(groupId)
        // The inner event gets a real id but an empty signature; only the outer event is signed.
        val id = Nip01Crypto.eventId(account.pubKey, createdAt, kind, tags, content).toHexKey()
        val inner = Event(id, account.pubKey, createdAt, kind, tags, content, "")
        // A new key pair signs each outer event, and only the h tag is readable outside the group.
        val outer = NostrSignerInternal(KeyPair()).sign(EventTemplate<Event>(createdAt, GROUP_EVENT_KIND, arrayOf(arrayOf("h", groupId)), MlsGroupStandIn.encrypt(inner.toJson(), group.secret)))
        // Applied locally before publishing, so the sender sees the message even when the
        // publisher returns false because there are no relays.
        apply(groupId, inner)
        publisher.publish(outer, group.relays)
        return TextMessageBundle(OutboundGroupEvent(outer, group.relays), inner)
    }

    /** Takes a welcome or group event that came from a relay. */
    suspend fun ingest(event: Event): MarmotIngestResult {
        if (event.kind == WELCOME_KIND) {
            val group = readWelcome(account.signer.nip44Decrypt(event.content, event.pubKey))
            // Checked both here and inside update, so a welcome for a known group never replaces
            // the group already held.
            if (group.id in state.value) return MarmotIngestResult.AlreadyInGroup(group.id)
            state.update { if (group.id in it) it else it + (group.id to group) }
            if (started) subscribe()
            // Events that waited for this group are removed from pending and ingested again, now
            // that its secret is known.
            pending.filter { e -> e.tags.any { it.size >= 2 && it[0] == "h" && it[1] == group.id } }.forEach { pending.remove(it); ingest(it) }
            return MarmotIngestResult.JoinedGroup(group.id, needsKeyPackageRotation = true)
        }
        if (event.kind != GROUP_EVENT_KIND) return MarmotIngestResult.Ignored("not a Marmot event")
        val groupId = event.tags.firstOrNull { it.size >= 2 && it[0] == "h" }?.get(1) ?: return MarmotIngestResult.Ignored("no h tag")
        // The event is kept in pending so a later welcome for this group can replay it.
        val group = state.value[groupId] ?: return MarmotIngestResult.Ignored("unknown group").also { pending.add(event) }
        // Content that fails to decrypt or parse gives UndecryptableOuter and leaves the state
        // unchanged.
        val inner = runCatching { Event.fromJson(MlsGroupStandIn.decrypt(event.content, group.secret)) }.getOrNull() ?: return MarmotIngestResult.UndecryptableOuter(groupId, 1)
        apply(groupId, inner)
        return MarmotIngestResult.Message(GroupEventResult.ApplicationMessage(groupId, inner))
    }

    /** Adds [inner] to its group: a deletion by an admin removes its target, an admin revocation by an admin updates the admins. */
    private fun apply(
        groupId: String,
        inner: Event,
    ) = state.update { all ->
        val group = all[groupId] ?: return@update all
        // Drops a repeat of a message already held, and a message an admin already removed, even
        // if it arrives after its deletion.
        if (group.messages.any { it.id == inner.id } || inner.id in group.removed) return@update all
        val byAdmin = inner.pubKey in group.admins
        val next =
            when {
                inner.kind == MarmotAdminDeletion.KIND -> {
                    val target = MarmotAdminDeletion.targetOf(inner)
                    // A deletion by an admin removes the target and records its id in removed; the
                    // deletion event itself is never stored, and one by a non-admin changes
                    // nothing.
                    if (target == null || !byAdmin) group else group.copy(messages = group.messages.filter { it.id != target }, removed = group.removed + target)
                }
                // System events from non-admins are dropped without being stored.
                inner.kind == MarmotSystemEvent.KIND && !byAdmin -> group
                else -> {
                    // Only an ADMIN_REMOVED system event revokes, and it revokes its first p tag.
                    // With admins {A, B} and that event from A naming B, the admins become {A},
                    // and the event is stored.
                    val revoked = inner.takeIf { it.kind == MarmotSystemEvent.KIND && it.tags.any { t -> t.size >= 2 && t[0] == "type" && t[1] == MarmotSystemType.ADMIN_REMOVED.tag } }?.tags?.firstOrNull { it.size >= 2 && it[0] == "p" }?.get(1)
                    // Only a system event with an image tag of at least four entries changes the
                    // picture; other events keep the current one.
                    val image = inner.takeIf { it.kind == MarmotSystemEvent.KIND }?.tags?.firstOrNull { it.size >= 4 && it[0] == "image" }?.let { MarmotGroupImage(it[1], it[2].hexToByteArray(), it[3].hexToByteArray()) }
                    // Messages are kept sorted by creation time, so late arrivals land in place.
                    group.copy(messages = (group.messages + inner).sortedBy { it.createdAt }, admins = group.admins - setOfNotNull(revoked), image = image ?: group.image)
                }
            }
        all + (groupId to next)
    }

    /**
     * Written as JSON that readWelcome parses back; the secret and the relays travel as hex and
     * URL strings.
     */
    private fun welcomeJson(group: MarmotGroup): String =
        buildJsonObject {
            put("group", group.id)
            put("name", group.name)
            put("secret", group.secret.toHexKey())
            put("members", JsonArray(group.members.map { JsonPrimitive(it) }))
            put("admins", JsonArray(group.admins.map { JsonPrimitive(it) }))
            put("relays", JsonArray(group.relays.map { JsonPrimitive(it.url) }))
        }.toString()

    private fun readWelcome(json: String): MarmotGroup {
        val obj = Json.parseToJsonElement(json).jsonObject
        // getValue throws on a missing key, so an incomplete welcome fails the ingest of that
        // event.
        fun list(key: String) = obj.getValue(key).jsonArray.map { it.jsonPrimitive.content }
        return MarmotGroup(
            id = obj.getValue("group").jsonPrimitive.content,
            name = obj.getValue("name").jsonPrimitive.content,
            secret = obj.getValue("secret").jsonPrimitive.content.hexToByteArray(),
            relays = list("relays").mapNotNullTo(HashSet()) { RelayUrlNormalizer.normalizeOrNull(it) },
            members = list("members"),
            admins = list("admins").toSet(),
        )
    }

    companion object {
        const val WELCOME_KIND = 444
        const val GROUP_EVENT_KIND = 445
        const val KEY_PACKAGE_RELAYS_KIND = 10051
        const val CHAT_KIND = 9
    }
}
