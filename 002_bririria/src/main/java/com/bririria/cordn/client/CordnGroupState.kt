/*
 * Holds the serialized form of a group as this client last saw it. Next to it are the rule checks
 * that CordnGroupManager runs before asking the coordinator for a change. Each check answers a
 * reason string for the user, or null, and the manager turns a reason into a CordnGroupException.
 */
package com.bririria.cordn.client

import com.bririria.quartz.cordn.spec00Coordinator.JoinRequest
import com.bririria.quartz.cordn.spec01GroupMetadata.CordnGroupMetadata
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * A group as this client holds it: its metadata and members at [epoch]. This is the plain MLS
 * stand-in (see the README): the group's members are what the coordinator reports, and messages
 * travel unencrypted inside the coordinator's log.
 */
@Serializable
data class CordnGroupState(
    val gid: String,
    val metadata: CordnGroupMetadata,
    val members: List<String>,
    val epoch: Long = 0,
) {
    /**
     * The bytes are UTF-8 JSON, which CordnLocalState.read base64-encodes unchanged.
     */
    fun encode(): ByteArray = json.encodeToString(serializer(), this).encodeToByteArray()

    companion object {
        // ignoreUnknownKeys lets a client read state written with extra fields, and a missing
        // epoch decodes as 0.
        private val json = Json { ignoreUnknownKeys = true }

        fun decode(bytes: ByteArray): CordnGroupState = json.decodeFromString(serializer(), bytes.decodeToString())
    }
}

/**
 * Who may change a group's membership. Admins are the metadata's admins (every member when it
 * names none); only members act, nobody joins twice, and a member may always leave.
 */
object CordnJoinRules {
    /** Why [actor] may not accept [request] into [group], or null when they may. */
    fun acceptError(
        group: CordnGroupState,
        actor: String,
        request: JoinRequest,
    ): String? =
        when {
            // Checked first, so a request for another group is refused even when an admin accepts
            // it.
            request.gid != group.gid -> "this request is for another group"
            actor !in group.members -> "you are not a member of this group"
            !group.metadata.isAdmin(actor) -> "only admins can accept join requests"
            // Example: with members [A, B], admin A accepting a request from B gets "already a
            // member".
            request.pubKey in group.members -> "already a member"
            else -> null
        }

    /** Why [actor] may not add [invitee]. */
    fun inviteError(
        group: CordnGroupState,
        actor: String,
        invitee: String,
    ): String? =
        when {
            actor !in group.members -> "you are not a member of this group"
            !group.metadata.isAdmin(actor) -> "only admins can add members"
            invitee in group.members -> "already a member"
            else -> null
        }

    /** Why [actor] may not remove [target]. */
    fun removeError(
        group: CordnGroupState,
        actor: String,
        target: String,
    ): String? =
        when {
            // Checked first, so removing someone who is not a member fails even for an admin.
            target !in group.members -> "not a member"
            // Self-removal is reached only when the target is a member, so any member may leave
            // without being an admin.
            actor == target -> null
            actor !in group.members -> "you are not a member of this group"
            !group.metadata.isAdmin(actor) -> "only admins can remove members"
            else -> null
        }

    /** Why [actor] may not change the metadata to [next]. */
    fun metadataError(
        group: CordnGroupState,
        actor: String,
        next: CordnGroupMetadata,
    ): String? =
        when {
            // There is no separate membership check here; the check rests on isAdmin alone.
            !group.metadata.isAdmin(actor) -> "only admins can change the group"
            next.name.isBlank() -> "the group needs a name"
            // Example: members [A, B] with new admins [A, C] answers "admins must be members".
            next.admins.any { it !in group.members } -> "admins must be members"
            else -> null
        }
}
