package com.bririria.quartz.utils.concurrent

import java.util.concurrent.locks.ReentrantLock

/**
 * A plain mutual-exclusion lock for short, non-suspending critical sections.
 */
class PlatformLock {
    @PublishedApi
    internal val lock = ReentrantLock()

    inline fun <T> withLock(block: () -> T): T {
        lock.lock()
        try {
            return block()
        } finally {
            lock.unlock()
        }
    }
}
