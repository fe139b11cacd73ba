package com.bririria.quartz.utils.concurrent

import java.util.concurrent.ConcurrentHashMap

/**
 * A thread-safe map whose [getOrPut] is atomic: the value is computed at most once per key.
 */
class ConcurrentMap<K : Any, V : Any> {
    private val map = ConcurrentHashMap<K, V>()

    fun remove(key: K): V? = map.remove(key)

    /** Removes [key] only while it still maps to [value]. */
    fun remove(
        key: K,
        value: V,
    ): Boolean = map.remove(key, value)

    fun getOrPut(
        key: K,
        create: () -> V,
    ): V = map.computeIfAbsent(key) { create() }

    /** A copy of the current entries. */
    fun snapshot(): Map<K, V> = HashMap(map)

    fun clear() = map.clear()
}
