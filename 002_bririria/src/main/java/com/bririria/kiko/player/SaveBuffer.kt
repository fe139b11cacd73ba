package com.bririria.kiko.player

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Saved values keyed by stream id: loaded from the [store] and written back to it in batches
 * on [scope], so a save never waits for storage.
 */
class SaveBuffer(
    private val store: KikoSaveStore?,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    private val minInterval: Duration = 1.toDuration(DurationUnit.SECONDS),
) {
    /** Values by stream id, loaded and saved. */
    private var saved = mapOf<String, IntArray>()

    /** Values not yet passed to the store. */
    private val unsaved = MutableStateFlow(mapOf<String, IntArray>())
    private val writing = Mutex()
    /**
     * Counts ids saved that load did not provide, capped at MAX_NEW_IDS.
     */
    private var newIds = 0

    /** Signals the writer that there is something to write. */
    private val wake = Channel<Unit>(Channel.CONFLATED)

    /**
     * Lazy, so the writer coroutine starts on the first save that has a store, not at
     * construction.
     */
    private val writer =
        lazy {
            scope.launch {
                for (signal in wake) {
                    try {
                        write()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // The batch is back in unsaved; the writer tries it again after the delay.
                        wake.trySend(Unit)
                    }
                    // Stores at most once per minInterval; saves made during the delay are merged
                    // into the next batch, since the channel is conflated.
                    delay(minInterval)
                }
            }
        }

    suspend fun load() {
        saved = store?.loadAll() ?: emptyMap()
    }

    fun get(id: String): IntArray? = saved[id]

    fun save(
        id: String,
        values: IntArray,
    ) {
        // An id that is already present, whether loaded or saved earlier, is overwritten without
        // counting against the cap.
        if (id !in saved) {
            if (newIds >= MAX_NEW_IDS) return // at most MAX_NEW_IDS ids that were not loaded
            newIds++
        }
        saved += id to values
        if (store == null) return
        // A later save of the same id replaces its earlier unsaved value, so each batch holds only
        // the newest values.
        unsaved.update { it + (id to values) }
        writer.value
        wake.trySend(Unit)
    }

    fun flush(): Job = scope.launch { write() }

    /** Stops the writer and writes whatever is still unsaved. */
    fun close(): Job {
        // The writer's loop ends once the channel is closed; flush then writes whatever is left.
        wake.close()
        return flush()
    }

    private suspend fun write() {
        // The mutex keeps flush, close and the writer from calling store.save concurrently.
        writing.withLock {
            // Taking and clearing in one atomic step sends a concurrent save to the next batch
            // instead of losing it.
            val batchToSave = unsaved.getAndUpdate { emptyMap() }
            if (batchToSave.isNotEmpty()) {
                try {
                    store?.save(batchToSave)
                } catch (e: Throwable) {
                    // Values saved since the batch was taken are newer, so they take precedence.
                    unsaved.update { batchToSave + it }
                    throw e
                }
            }
        }
    }

    private companion object {
        const val MAX_NEW_IDS = 8
    }
}
