/*
 * Wraps a JVM ReentrantLock behind an inline withLock that runs the block while the lock is held.
 */
package com.bririria.amethyst.commons.util

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock as jvmWithLock

/** A re-entrant lock for short critical sections shared by threads. */
class KmpLock {
    /**
     * PublishedApi lets the public inline withLock reach this internal field.
     */
    @PublishedApi
    internal val lock = ReentrantLock()

    inline fun <T> withLock(block: () -> T): T = lock.jvmWithLock(block)
}
