/*
 * Drives one account's groups at one coordinator. Each change first checks CordnJoinRules against
 * the locally stored CordnGroupState, then calls the coordinator, then refreshes or deletes the
 * stored group, so local state follows the coordinator's view. Messages leave through post and
 * deliver and come back through sync, which skips ids already held and advances a stored cursor.
 * syncMemberships adopts the groups the coordinator lists and spends the key package each was
 * joined with.
 */
package com.bririria.cordn.client

import com.bririria.crypto.random.RandomInstance
import com.bririria.quartz.cordn.spec00Coordinator.JoinRequest
import com.bririria.quartz.cordn.spec01GroupMetadata.CordnGroupMetadata
import com.bririria.quartz.cordn.spec02Envelopes.CordnAttachment
import com.bririria.quartz.cordn.spec02Envelopes.CordnDeliveredMessage
import com.bririria.quartz.cordn.spec02Envelopes.CordnEnvelope
import com.bririria.quartz.cordn.spec02Envelopes.CordnMessageReferences
import com.bririria.quartz.cordn.spec02Envelopes.CordnMessageReferences.PinOp
import com.bririria.quartz.cordn.spec02Envelopes.CordnMessageReferences.Target
import com.bririria.quartz.nip01Core.core.toHexKey
import com.bririria.quartz.utils.TimeUtils
import com.bririria.cordn.sync.GroupCursor
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

/**
 * One account's groups at one coordinator: creating them, posting and fetching their messages,
 * and changing who is in them, under [CordnJoinRules].
 */
class CordnGroupManager(
    val accountPubKey: String,
    private val coordinator: CordnCoordinator,
    private val store: CordnGroupStore,
    private val keyPackages: CordnKeyPackages,
    private val clock: () -> Long = { TimeUtils.now() },
) {
    /** Invitations seen but not joined, with why. */
    val skipped = mutableListOf<Pair<String, String>>()

    // Answers null when the store has no blob for gid; otherwise decodes the stored JSON.
    suspend fun state(gid: String): CordnGroupState? = store.loadGroup(gid)?.let { CordnGroupState.decode(it) }

    // Used as a guard before coordinator calls, so an unknown gid fails with NOT_A_MEMBER before
    // anything is sent.
    private suspend fun requireState(gid: String) = state(gid) ?: throw CordnGroupException("unknown group $gid", CordnGroupException.Reason.NOT_A_MEMBER)

    /** Creates a group with this account as its only member. */
    suspend fun create(metadata: CordnGroupMetadata): CordnGroupState {
        // Sixteen random bytes give a 32-character hex id, which falls inside the 8 to 64
        // character range that CordnLinkInspection accepts.
        val gid = RandomInstance.bytes(16).toHexKey()
        // The coordinator call comes before saving, so if it throws nothing is stored locally.
        coordinator.call(CordnCoordinator.GROUP_CREATE, buildJsonObject {
            put("gid", gid)
            put("metadata", json.encodeToJsonElement(CordnGroupMetadata.serializer(), metadata))
        })
        // The new state starts at epoch 0 with this account as its only member.
        val state = CordnGroupState(gid, metadata, listOf(accountPubKey))
        store.saveGroup(gid, state.encode())
        return state
    }

    /** Adds [pubKey] with one of their published key packages ([keyPackageRef], or any the coordinator has). */
    suspend fun invite(
        gid: String,
        pubKey: String,
        keyPackageRef: String? = null,
    ) {
        // Rules are checked against the local copy; if that copy is stale, the refresh at the end
        // brings it up to date.
        CordnJoinRules.inviteError(requireState(gid), accountPubKey, pubKey)?.let { throw CordnGroupException(it) }
        coordinator.call(CordnCoordinator.GROUP_ADD, buildJsonObject {
            put("gid", gid)
            put("pubKey", pubKey)
            keyPackageRef?.let { put("ref", it) }
        })
        // Refreshes so that the stored member list and epoch match what the coordinator now
        // reports.
        refresh(gid)
    }

    suspend fun removeMember(
        gid: String,
        pubKey: String,
    ) {
        CordnJoinRules.removeError(requireState(gid), accountPubKey, pubKey)?.let { throw CordnGroupException(it) }
        coordinator.call(CordnCoordinator.GROUP_REMOVE, buildJsonObject {
            put("gid", gid)
            put("pubKey", pubKey)
        })
        // When the account removes itself the local group is deleted instead of refreshed.
        if (pubKey == accountPubKey) store.deleteGroup(gid) else refresh(gid)
    }

    suspend fun updateMetadata(
        gid: String,
        metadata: CordnGroupMetadata,
    ) {
        CordnJoinRules.metadataError(requireState(gid), accountPubKey, metadata)?.let { throw CordnGroupException(it) }
        coordinator.call(CordnCoordinator.GROUP_METADATA, buildJsonObject {
            put("gid", gid)
            put("metadata", json.encodeToJsonElement(CordnGroupMetadata.serializer(), metadata))
        })
        // Rereads the group so the stored metadata is the coordinator's version, not the one
        // passed in.
        refresh(gid)
    }

    suspend fun requestToJoin(
        gid: String,
        keyPackageRef: String,
    ): Long {
        // The same timestamp is sent and returned, so the caller can match it to the request it
        // made.
        val at = clock()
        coordinator.call(CordnCoordinator.JOIN_REQUEST, buildJsonObject {
            put("gid", gid)
            put("ref", keyPackageRef)
            put("createdAt", at)
        })
        // Nothing about the group itself is stored yet. This flag is what exposure reports as
        // joinedFromShareLink, and it travels in CordnLocalState.
        store.saveJoinedViaRequest(gid)
        return at
    }

    // Decodes the coordinator's answer straight into JoinRequests; an answer of a different shape
    // throws a serialization exception.
    suspend fun joinRequests(gid: String): List<JoinRequest> =
        json.decodeFromJsonElement(ListSerializer(JoinRequest.serializer()), coordinator.call(CordnCoordinator.JOIN_LIST, buildJsonObject { put("gid", gid) }))

    suspend fun acceptJoinRequest(request: JoinRequest) {
        // Checked here as well as inside invite, because acceptError also refuses a request whose
        // gid does not match the group it is applied to.
        CordnJoinRules.acceptError(requireState(request.gid), accountPubKey, request)?.let { throw CordnGroupException(it) }
        // The request's key package ref is passed on, so the joiner is added with the package they
        // offered.
        invite(request.gid, request.pubKey, request.keyPackageRef)
    }

    suspend fun declineJoinRequest(request: JoinRequest) {
        // Needs neither a CordnJoinRules check nor a stored group before declining.
        coordinator.call(CordnCoordinator.JOIN_DECLINE, buildJsonObject {
            put("gid", request.gid)
            put("pubKey", request.pubKey)
        })
    }

    /**
     * Posts one message to [gid]. A message with [text] or [visibleBody] is a chat line (replying
     * to [reply], or to [target] when written as [visibleBody]); [text] with only [target] is a
     * reaction to it; [edit] or [replaceTarget] replace an earlier text; [pin]/[pinOp] pin or
     * unpin [target]/[pinTarget]; [delete] deletes. [target] alone sends that message again.
     */
    suspend fun post(
        gid: String,
        text: String? = null,
        reply: Target? = null,
        target: Target? = null,
        edit: Target? = null,
        visibleBody: String? = null,
        replaceTarget: Target? = null,
        pin: PinOp? = null,
        pinTarget: Target? = null,
        pinOp: PinOp? = null,
        delete: Target? = null,
        attachment: CordnAttachment? = null,
    ): CordnDeliveredMessage {
        // pin and pinOp are one value under two names, and pin wins when both are given; in the
        // same way, text wins over visibleBody as the body.
        val op = pin ?: pinOp
        val body = text ?: visibleBody
        // The resend case: with no pin operation, body, delete or attachment, a target means the
        // stored message with that id is sent again under its original envelope.
        if (op == null && body == null && delete == null && attachment == null && target != null) {
            // Only messages already in the local log can be resent; otherwise this throws.
            val earlier = store.loadMessages(gid).firstOrNull { it.envelope.id == target.id } ?: throw CordnGroupException("nothing to send again")
            return deliver(gid, earlier.envelope)
        }
        // The first matching branch wins. Text "ok" with target T and no reply gives a reaction to
        // T. visibleBody "hi" with target T gives a reply to T, because the react branch needs
        // text. Text with reply R and target T gives a reply to R.
        val refs =
            when {
                // A pin with only target set pins that target.
                op != null -> CordnMessageReferences(pin = op, pinTarget = pinTarget ?: target)
                delete != null -> CordnMessageReferences(delete = delete)
                edit != null || replaceTarget != null -> CordnMessageReferences(edit = edit ?: replaceTarget)
                text != null && reply == null && target != null -> CordnMessageReferences(react = target)
                else -> CordnMessageReferences(reply = reply ?: target)
            }
        // Each new message gets a fresh random 32-byte hex id, and its time comes from the
        // injected clock.
        val envelope = CordnEnvelope(RandomInstance.bytes(32).toHexKey(), accountPubKey, clock(), body, refs, attachment)
        return deliver(gid, envelope)
    }

    private suspend fun deliver(
        gid: String,
        envelope: CordnEnvelope,
    ): CordnDeliveredMessage {
        // Checks that the group is held before posting, so an unknown group fails without a
        // network call.
        requireState(gid)
        val answer =
            coordinator.call(CordnCoordinator.GROUP_POST, buildJsonObject {
                put("gid", gid)
                put("envelope", json.encodeToJsonElement(CordnEnvelope.serializer(), envelope))
            })
        // The coordinator must answer with a numeric cursor, which is kept with the envelope as
        // the message's place in the group log.
        val delivered = CordnDeliveredMessage(envelope, answer.jsonObject["cursor"]!!.jsonPrimitive.long)
        // Skips the append when the id is already stored, so resending an earlier message does not
        // duplicate it locally.
        if (store.loadMessages(gid).none { it.envelope.id == envelope.id }) store.appendMessage(gid, delivered)
        return delivered
    }

    /** Reads the group's membership and metadata again from the coordinator. */
    suspend fun refresh(gid: String): CordnGroupState {
        // The answer must hold metadata and members; epoch may be missing, and then it counts as
        // 0.
        val info = coordinator.call(CordnCoordinator.GROUP_INFO, buildJsonObject { put("gid", gid) }).jsonObject
        val old = state(gid)
        val state =
            CordnGroupState(
                gid = gid,
                metadata = json.decodeFromJsonElement(CordnGroupMetadata.serializer(), info["metadata"]!!),
                members = info["members"]!!.jsonArray.map { it.jsonPrimitive.content },
                epoch = info["epoch"]?.jsonPrimitive?.long ?: 0,
            )
        // Compares data class values, so an unchanged group is not rewritten. For a gid not yet
        // held, old is null and the group is saved, which is how syncMemberships joins a group.
        if (old != state) store.saveGroup(gid, state.encode())
        return state
    }

    /** Fetches the messages of [gid] after the stored cursor; the new ones. */
    suspend fun sync(gid: String): List<CordnDeliveredMessage> {
        // With no stored cursor the fetch starts from 0.
        val after = store.loadCursor(gid)?.lastCursor ?: 0
        val answer = coordinator.call(CordnCoordinator.GROUP_FETCH, buildJsonObject {
            put("gid", gid)
            put("after", after)
        }).jsonObject
        // Messages already held, such as ones this device posted through deliver, are filtered out
        // by id.
        val known = store.loadMessages(gid).map { it.envelope.id }.toHashSet()
        val fresh = json.decodeFromJsonElement(ListSerializer(CordnDeliveredMessage.serializer()), answer["messages"]!!).filter { it.envelope.id !in known }
        fresh.forEach { store.appendMessage(gid, it) }
        // Example: with a stored cursor of 10, an answer with last 14 saves 14, and the next sync
        // asks after 14. An answer without last keeps 10 and writes nothing.
        val last = answer["last"]?.jsonPrimitive?.long ?: after
        if (last != after) store.saveCursor(gid, GroupCursor(last))
        val epoch = answer["epoch"]?.jsonPrimitive?.long
        // An epoch that differs from the stored one triggers refresh, which rewrites members and
        // metadata.
        if (epoch != null && epoch != state(gid)?.epoch) refresh(gid)
        return fresh
    }

    /**
     * Joins the groups the coordinator lists for this account that this client does not hold yet,
     * when this device can open the key package they were added with; the others are [skipped].
     * Groups this account was removed from are dropped. Answers the groups joined.
     */
    suspend fun syncMemberships(): List<String> {
        // Every entry must have a gid; ref and name are optional.
        val listed = coordinator.call(CordnCoordinator.GROUP_LIST).jsonArray.map { it.jsonObject }
        val held = store.listGroups().toSet()
        val joined = mutableListOf<String>()
        // skipped only describes the latest call.
        skipped.clear()
        for (entry in listed) {
            val gid = entry["gid"]!!.jsonPrimitive.content
            // Groups already held are not refreshed here; sync does that when their epoch changes.
            if (gid in held) continue
            val ref = entry["ref"]?.jsonPrimitive?.content
            // An entry without a ref is joined directly. refresh runs before consume, so if
            // refresh throws, the key package is kept.
            if (ref == null || keyPackages.openable(ref)) {
                refresh(gid)
                ref?.let { keyPackages.consume(it) }
                joined += gid
            } else {
                // The pair holds the key package ref and a reason that names the group by its
                // name, or by gid when the entry has no name.
                skipped += ref to "invited to ${entry["name"]?.jsonPrimitive?.content ?: gid} with a key package this device does not hold"
            }
        }
        val listedIds = listed.map { it["gid"]!!.jsonPrimitive.content }.toSet()
        // Any held group that the coordinator no longer lists is deleted locally.
        held.filter { it !in listedIds }.forEach { store.deleteGroup(it) }
        return joined
    }

    suspend fun exposure(
        gid: String,
        publishedKeyPackage: Boolean,
    ): GroupExposure? {
        // Answers null for a group that is not held.
        if (store.loadGroup(gid) == null) return null
        // linkedGroupCount counts every group in this store, not only the one asked about.
        return GroupExposure(
            coordinator = "",
            linkedGroupCount = store.listGroups().size,
            joinedFromShareLink = store.loadJoinedViaRequest(gid),
            publishedKeyPackage = publishedKeyPackage,
            encryptionPinned = false,
        )
    }

    companion object {
        /**
         * explicitNulls = false leaves null fields out when encoding and lets absent nullable
         * fields decode as null; unknown keys are ignored.
         */
        val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    }
}
