package com.bririria.cordn.client

import com.bririria.mls.codec.TlsReader
import com.bririria.mls.codec.TlsWriter

/**
 * The per-room extras as a versioned opaque blob: `[u16 version = 1][opaque2 draft][u64 last_read_cursor]`.
 * A version this reader doesn't know decodes to the empty state rather than throwing.
 */
object CordnRoomStateCodec {
    const val VERSION = 1

    /**
     * Always writes VERSION, so decode reads the body back. An empty draft with cursor 0 takes 12
     * bytes: 2 for the version, 2 for the length, 0 for the draft and 8 for the cursor.
     */
    fun encode(state: CordnRoomState): ByteArray =
        TlsWriter()
            .putUint16(VERSION)
            // Two-octet-length opaque<0..2^16-1>.
            .putOpaque2(state.draft.encodeToByteArray())
            .putUint64(state.lastReadCursor)
            .toByteArray()

    /**
     * Never throws: an unknown version or a body that fails to parse decodes to an empty
     * [CordnRoomState].
     */
    fun decode(bytes: ByteArray): CordnRoomState =
        try {
            val reader = TlsReader(bytes)
            // A mismatched version returns the empty state before any of the body is read.
            if (reader.readUint16() != VERSION) {
                CordnRoomState()
            } else {
                CordnRoomState(
                    draft = reader.readOpaque2().decodeToString(),
                    lastReadCursor = reader.readUint64(),
                )
            }
        } catch (_: Exception) {
            CordnRoomState()
        }
}
