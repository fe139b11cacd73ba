package com.bririria.cordn.sync

/** A commit this client sent and has not yet seen come back from the coordinator. */
data class PendingEpochOperation(
    val sealedBase64: String,
    val localStateApplied: Boolean,
)

/** The commits this client waits to see echoed, and the cursors of its own messages. */
data class EchoState(
    val pendingCommits: List<PendingEpochOperation> = emptyList(),
    val ownMessageCursors: List<Long> = emptyList(),
)

/** How far a group's log was read. */
data class GroupCursor(
    val lastCursor: Long,
)
