/*
 * Copies one account's coordinator data between the stores and one JSON tree. read walks each
 * coordinator's stores and packs every group, with its cursor, room state, join flag and messages,
 * and every key package secret, with binary blobs in base64. write replays such a tree into
 * stores. encode and decode turn the tree into UTF-8 JSON, and CordnMigrationSnapshot wraps it
 * with the coordinator list.
 */
package com.bririria.cordn.client

import com.bririria.quartz.cordn.spec02Envelopes.CordnDeliveredMessage
import com.bririria.cordn.sync.GroupCursor
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.util.Base64

/**
 * Everything an account keeps locally for its coordinators: per coordinator, its groups (state,
 * cursor, room, messages) and the private parts of its key packages. Backups and device moves
 * carry it.
 */
@Serializable
data class CordnLocalState(
    val coordinators: Map<String, Coordinator>,
) {
    /**
     * state is the base64 of the stored CordnGroupState bytes; the other fields have defaults, so
     * a sparse entry still decodes.
     */
    @Serializable
    data class Group(
        val gid: String,
        val state: String,
        val cursor: Long = 0,
        val draft: String = "",
        val lastReadCursor: Long = 0,
        val joinedViaRequest: Boolean = false,
        val messages: List<CordnDeliveredMessage> = emptyList(),
    )

    @Serializable
    data class Coordinator(
        val groups: List<Group> = emptyList(),
        val keyPackages: Map<String, String> = emptyMap(),
    )

    /** The stores of one coordinator. */
    class Stores(
        val groups: CordnGroupStore,
        val keyPackages: CordnKeyPackageStore,
    )

    fun encode(): ByteArray = json.encodeToString(serializer(), this).encodeToByteArray()

    companion object {
        private val json = Json { ignoreUnknownKeys = true }
        private val b64 = Base64.getEncoder()
        private val unb64 = Base64.getDecoder()

        fun decode(bytes: ByteArray): CordnLocalState = json.decodeFromString(serializer(), bytes.decodeToString())

        suspend fun read(
            coordinatorPubKeys: List<String>,
            storesFor: (String) -> Stores,
        ): CordnLocalState =
            CordnLocalState(
                coordinatorPubKeys.associateWith { key ->
                    val stores = storesFor(key)
                    // Groups that are listed but have no stored state are left out instead of
                    // failing the read.
                    val groups =
                        stores.groups.listGroups().mapNotNull { gid ->
                            val state = stores.groups.loadGroup(gid) ?: return@mapNotNull null
                            // A group with no room state is recorded with an empty draft and a
                            // read cursor of 0.
                            val room = stores.groups.loadRoomState(gid) ?: CordnRoomState()
                            Group(
                                gid = gid,
                                state = b64.encodeToString(state),
                                cursor = stores.groups.loadCursor(gid)?.lastCursor ?: 0,
                                draft = room.draft,
                                lastReadCursor = room.lastReadCursor,
                                joinedViaRequest = stores.groups.loadJoinedViaRequest(gid),
                                messages = stores.groups.loadMessages(gid),
                            )
                        }
                    // Maps each key package ref to the base64 of its secret, dropping refs whose
                    // secret cannot be loaded.
                    val keyPackages = stores.keyPackages.list().mapNotNull { ref -> stores.keyPackages.load(ref)?.let { ref to b64.encodeToString(it) } }.toMap()
                    Coordinator(groups, keyPackages)
                },
            )

        /** Fills empty stores with [state]. */
        suspend fun write(
            state: CordnLocalState,
            storesFor: (String) -> Stores,
        ) {
            // Nothing is cleared first, and messages are appended, so the target stores must be
            // empty or messages end up duplicated.
            for ((key, coordinator) in state.coordinators) {
                val stores = storesFor(key)
                for (group in coordinator.groups) {
                    stores.groups.saveGroup(group.gid, unb64.decode(group.state))
                    // A cursor of 0 is not saved, which behaves the same as no saved cursor: sync
                    // starts from 0 in both cases.
                    if (group.cursor > 0) stores.groups.saveCursor(group.gid, GroupCursor(group.cursor))
                    // Room state is always written, even when it holds only the defaults.
                    stores.groups.saveRoomState(group.gid, CordnRoomState(group.draft, group.lastReadCursor))
                    if (group.joinedViaRequest) stores.groups.saveJoinedViaRequest(group.gid)
                    group.messages.forEach { stores.groups.appendMessage(group.gid, it) }
                }
                // Key package secrets come back under their refs, so openable answers true for
                // them on the new device.
                coordinator.keyPackages.forEach { (ref, bundle) -> stores.keyPackages.save(ref, unb64.decode(bundle)) }
            }
        }
    }
}
