package com.bririria.cordn.client

/** What the user left in a room: the unsent [draft] and the cursor of the last message read. */
data class CordnRoomState(
    val draft: String = "",
    val lastReadCursor: Long = 0L,
)

/** How many messages a group holds locally, and the newest one's cursor. */
data class CordnMessageSummary(
    val count: Int,
    val lastCursor: Long,
)
