package com.bririria.kiko.player

/** Persists saved-value buffers keyed by stream id. */
interface KikoSaveStore {
    /** Persisted values keyed by stream id, or null when nothing has been saved. */
    suspend fun loadAll(): Map<String, IntArray>?

    /** Persists [saves], stream id to saved value buffer. */
    suspend fun save(saves: Map<String, IntArray>)

    companion object {
        const val VALUES = 64
    }
}
