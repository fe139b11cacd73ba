/*
 * Stores each Cordn group's data as separate encrypted files in a directory for that group. Every
 * save goes through write, which encrypts with cipher and replaces the named file. Every load goes
 * through read, which returns null when the file is absent and otherwise returns the decrypted
 * bytes. Group ids become directory names through CordnStorageLayout, and listGroups decodes them
 * back.
 */
package com.bririria.amethyst.commons.cordn

import com.bririria.amethyst.commons.util.deleteRecursivelyQuietly
import com.bririria.amethyst.commons.util.platformFileSystem
import com.bririria.cordn.client.CordnBlobCipher
import com.bririria.cordn.client.CordnGroupStore
import com.bririria.cordn.client.CordnMessageSummary
import com.bririria.cordn.client.CordnRoomState
import com.bririria.cordn.client.CordnRoomStateCodec
import com.bririria.cordn.client.EchoStateCodec
import com.bririria.cordn.sync.EchoState
import com.bririria.cordn.sync.GroupCursor
import com.bririria.mls.codec.TlsReader
import com.bririria.mls.codec.TlsWriter
import com.bririria.quartz.cordn.spec02Envelopes.CordnDeliveredMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import okio.FileSystem
import okio.Path

/**
 * [CordnGroupStore] as files under `$dir/groups/<encoded gid>/`, each sealed with [cipher]: `state`,
 * `cursor`, `echo`, `room`, `joined` and `messages`.
 */
class FileCordnGroupStore(
    private val dir: Path,
    private val cipher: CordnBlobCipher,
    private val fileSystem: FileSystem = platformFileSystem,
) : CordnGroupStore {
    /**
     * Encoding the gid keeps any id, even one with slashes, to one directory level under groups.
     */
    private fun groupDir(gid: String) = dir / "groups" / CordnStorageLayout.encodeKey(gid)

    private suspend fun write(
        gid: String,
        name: String,
        bytes: ByteArray,
    ) = withContext(Dispatchers.IO) { fileSystem.atomicWrite(groupDir(gid) / name, cipher.encrypt(bytes)) }

    private suspend fun read(
        gid: String,
        name: String,
    ): ByteArray? =
        withContext(Dispatchers.IO) {
            val file = groupDir(gid) / name
            // A missing file is the only case this turns into null; whatever cipher.decrypt gives
            // for an existing file is returned as is.
            if (fileSystem.exists(file)) cipher.decrypt(fileSystem.readBytes(file)) else null
        }

    override suspend fun saveGroup(
        gid: String,
        state: ByteArray,
    ) = write(gid, "state", state)

    override suspend fun loadGroup(gid: String): ByteArray? = read(gid, "state")

    /**
     * Removes the whole group directory, so cursor, echo, room, joined and messages go with the
     * state.
     */
    override suspend fun deleteGroup(gid: String) = withContext(Dispatchers.IO) { fileSystem.deleteRecursivelyQuietly(groupDir(gid)) }

    override suspend fun listGroups(): List<String> =
        withContext(Dispatchers.IO) {
            // A directory counts as a group only if it holds a state file, and names that do not
            // decode are skipped. A missing groups directory gives an empty list.
            fileSystem.listOrNull(dir / "groups").orEmpty().filter { fileSystem.exists(it / "state") }.mapNotNull { CordnStorageLayout.decodeKey(it.name) }
        }

    /**
     * Stored as one TLS uint64 of 8 bytes, which loadCursor reads back with readUint64.
     */
    override suspend fun saveCursor(
        gid: String,
        cursor: GroupCursor,
    ) = write(gid, "cursor", TlsWriter().putUint64(cursor.lastCursor).toByteArray())

    override suspend fun loadCursor(gid: String): GroupCursor? = read(gid, "cursor")?.let { GroupCursor(TlsReader(it).readUint64()) }

    override suspend fun saveEchoState(
        gid: String,
        state: EchoState,
    ) = write(gid, "echo", EchoStateCodec.encode(state))

    override suspend fun loadEchoState(gid: String): EchoState? = read(gid, "echo")?.let { EchoStateCodec.decode(it) }

    /**
     * Only the file's presence carries meaning; the single byte written is not looked at on load.
     */
    override suspend fun saveJoinedViaRequest(gid: String) = write(gid, "joined", byteArrayOf(1))

    /**
     * read still decrypts the file, but the answer depends only on whether it exists; nothing here
     * removes it except deleteGroup.
     */
    override suspend fun loadJoinedViaRequest(gid: String): Boolean = read(gid, "joined") != null

    override suspend fun saveRoomState(
        gid: String,
        state: CordnRoomState,
    ) = write(gid, "room", CordnRoomStateCodec.encode(state))

    override suspend fun loadRoomState(gid: String): CordnRoomState? = read(gid, "room")?.let { CordnRoomStateCodec.decode(it) }

    /**
     * Loads and decrypts the whole history, adds one message and rewrites the file, so every
     * append costs the full history's size. Messages are not checked for duplicates.
     */
    override suspend fun appendMessage(
        gid: String,
        message: CordnDeliveredMessage,
    ) = write(gid, "messages", json.encodeToString(messages, loadMessages(gid) + message).encodeToByteArray())

    /**
     * A group with no messages file gives an empty list.
     */
    override suspend fun loadMessages(gid: String): List<CordnDeliveredMessage> =
        read(gid, "messages")?.let { json.decodeFromString(messages, it.decodeToString()) }.orEmpty()

    /**
     * Example: messages with cursors 3, 7 and 5 give a count of 3 and a top cursor of 7; no
     * messages give 0 and 0.
     */
    override suspend fun loadMessageSummary(gid: String): CordnMessageSummary =
        loadMessages(gid).let { all -> CordnMessageSummary(all.size, all.maxOfOrNull { it.cursor } ?: 0) }

    companion object {
        /**
         * Ignores unknown keys, so stored messages carrying extra fields still decode.
         */
        private val json = Json { ignoreUnknownKeys = true }
        private val messages = ListSerializer(CordnDeliveredMessage.serializer())
    }
}
