package com.bririria.cordn.client

import com.bririria.cordn.sync.EchoState
import com.bririria.cordn.sync.PendingEpochOperation
import com.bririria.mls.codec.TlsReader
import com.bririria.mls.codec.TlsWriter

/**
 * Turns an [EchoState] into bytes and back.
 *
 * The layout is a version number followed by two length-prefixed sections:
 * the pending commits and the own-message cursors, each read with its own
 * reader.
 */
object EchoStateCodec {
    const val VERSION = 1

    fun encode(state: EchoState): ByteArray {
        val writer = TlsWriter()
        writer.putUint16(VERSION)

        val commits = TlsWriter()
        for (entry in state.pendingCommits) {
            // Per commit, a length-prefixed UTF-8 string, then one flag byte: 1 if local state was
            // applied, else 0.
            commits.putOpaque2(entry.sealedBase64.encodeToByteArray())
            commits.putUint8(if (entry.localStateApplied) 1 else 0)
        }
        // Each section gets its own length prefix, so decode can read it with a fresh reader until
        // it runs out.
        writer.putOpaque2(commits.toByteArray())

        val cursors = TlsWriter()
        for (index in state.ownMessageCursors) cursors.putUint64(index)
        writer.putOpaque2(cursors.toByteArray())

        return writer.toByteArray()
    }

    /**
     * Anything unreadable, including an unknown version, yields an empty
     * state rather than an exception.
     */
    fun decode(bytes: ByteArray): EchoState =
        try {
            val reader = TlsReader(bytes)
            val version = reader.readUint16()
            // A different version drops all stored commits and cursors and returns an empty state.
            if (version != VERSION) {
                EchoState()
            } else {
                val commitBytes = TlsReader(reader.readOpaque2())
                val commits =
                    buildList {
                        while (commitBytes.hasRemaining) {
                            add(
                                PendingEpochOperation(
                                    sealedBase64 = commitBytes.readOpaque2().decodeToString(),
                                    localStateApplied = commitBytes.readUint8() == 1,
                                ),
                            )
                        }
                    }

                val cursorBytes = TlsReader(reader.readOpaque2())
                val cursors =
                    buildList {
                        // Cursors carry no count; each is eight bytes, so the list size is the
                        // section length divided by eight.
                        while (cursorBytes.hasRemaining) add(cursorBytes.readUint64())
                    }

                EchoState(commits, cursors)
            }
        } catch (_: Exception) {
            EchoState()
        }
}
