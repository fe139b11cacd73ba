package com.bririria.kiko.lua

/**
 * Minimal single-threaded cooperative scheduler that holds at most one
 * pending task at a time.
 */
class Scheduler {
    private var next: (() -> Unit)? = null

    fun post(task: () -> Unit) {
        check(next == null) { "two tasks posted at once" }
        next = task
    }

    /**
     * Run posted tasks until none is pending.
     */
    fun run() {
        while (true) {
            val task = next ?: return
            // Cleared before running so the task can post its successor without failing the check.
            next = null
            task()
        }
    }
}
