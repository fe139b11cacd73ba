package com.bririria.kiko.player

import java.util.concurrent.Executors

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

/**
 * A single thread runs dispatched work one task at a time, in order; being a daemon, it never
 * keeps the JVM alive.
 */
fun newGameThread(): GameThread {
    // Single daemon thread with a 128MB stack.
    val executor =
        Executors.newSingleThreadExecutor { runnable ->
            Thread(null, runnable, "kiko-game", 128 * 1024 * 1024L).apply { isDaemon = true }
        }
    val gameDispatcher = executor.asCoroutineDispatcher()
    return object : GameThread {
        override val dispatcher: CoroutineDispatcher = gameDispatcher

        // Closing the dispatcher also shuts down its executor and thread.
        override fun close() = gameDispatcher.close()
    }
}

private fun usedMemory(runtime: Runtime) = runtime.totalMemory() - runtime.freeMemory()

/** When the last collection was attempted, in [System.nanoTime] units. */
@Volatile
private var lastCollection = 0L

/** Whether the last collection still left usage above 80% of the heap. */
@Volatile
private var shortAfterCollection = false

private const val COLLECTION_INTERVAL_NS = 5_000_000_000L // every 5 seconds

/**
 * Whether used memory is at least 90% of the max heap and, after a collection run at most once
 * per [COLLECTION_INTERVAL_NS], still above 80%.
 */
fun isMemoryLow(): Boolean {
    val runtime = Runtime.getRuntime()
    // Dividing before multiplying avoids Long overflow when maxMemory is very large; a 1000 MB max
    // gives a 900 MB threshold.
    if (usedMemory(runtime) < runtime.maxMemory() / 10 * 9) return false

    val now = System.nanoTime()
    // System.gc() is costly, so it runs at most once per interval; between runs the previous
    // result is returned.
    if (now - lastCollection > COLLECTION_INTERVAL_NS) {
        lastCollection = now
        System.gc()
        shortAfterCollection = usedMemory(runtime) > runtime.maxMemory() / 10 * 8
    }
    return shortAfterCollection
}
