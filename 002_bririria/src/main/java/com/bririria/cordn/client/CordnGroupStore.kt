package com.bririria.cordn.client

import com.bririria.quartz.cordn.spec02Envelopes.CordnDeliveredMessage
import com.bririria.cordn.sync.EchoState
import com.bririria.cordn.sync.GroupCursor

/**
 * Per-group persistence keyed by gid. Every call suspends, so implementations can do storage I/O
 * without blocking callers.
 */
public interface CordnGroupStore {
    public suspend fun saveGroup(gid: String, state: ByteArray)

    /**
     * The return is nullable, so callers must handle a gid with no saved state, as with the
     * cursor, echo and room loaders.
     */
    public suspend fun loadGroup(gid: String): ByteArray?

    public suspend fun deleteGroup(gid: String)

    public suspend fun listGroups(): List<String>

    public suspend fun saveCursor(gid: String, cursor: GroupCursor)

    public suspend fun loadCursor(gid: String): GroupCursor?

    /** Persists the group's [EchoState]. */
    public suspend fun saveEchoState(gid: String, state: EchoState)

    public suspend fun loadEchoState(gid: String): EchoState?

    /** Persists the "this group was joined via a request" flag. */
    public suspend fun saveJoinedViaRequest(gid: String)

    public suspend fun loadJoinedViaRequest(gid: String): Boolean

    /** Persisted room metadata — see [CordnRoomState]. */
    public suspend fun saveRoomState(gid: String, state: CordnRoomState)

    public suspend fun loadRoomState(gid: String): CordnRoomState?

    /** Persists one decrypted message. */
    public suspend fun appendMessage(gid: String, message: CordnDeliveredMessage)

    /** The persisted messages of the group. */
    public suspend fun loadMessages(gid: String): List<CordnDeliveredMessage>

    public suspend fun loadMessageSummary(gid: String): CordnMessageSummary
}
