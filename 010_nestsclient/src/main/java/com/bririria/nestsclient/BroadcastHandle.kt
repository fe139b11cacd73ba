/*
 * Controls a running voice broadcast: muting it and ending it.
 */
package com.bririria.nestsclient

/** A running broadcast of the user's voice into a room. */
interface BroadcastHandle {
    suspend fun setMuted(muted: Boolean)

    /** Stops the broadcast and releases what it holds. */
    suspend fun close()
}
