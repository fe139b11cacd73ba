/*
 * Wraps a ConcurrentHashMap for the cache's users, notes and indexes. Its filters and [values]
 * copy matches into new collections, so callers never hold a live view of the map.
 */
package com.bririria.amethyst.commons.model.cache

import java.util.concurrent.ConcurrentHashMap

/** A thread-safe map of cache entries with the look-ups the cache's readers use. */
class LargeCache<K : Any, V : Any> {
    private val map = ConcurrentHashMap<K, V>()

    fun get(key: K): V? = map[key]

    /**
     * When two threads race, putIfAbsent keeps the first value stored, and both callers get that
     * value. A builder's result can therefore be thrown away.
     */
    fun getOrCreate(
        key: K,
        builder: (K) -> V,
    ): V = map[key] ?: map.putIfAbsent(key, builder(key)) ?: map.getValue(key)

    fun remove(key: K): V? = map.remove(key)

    fun size(): Int = map.size

    fun forEach(action: (K, V) -> Unit) = map.forEach { (k, v) -> action(k, v) }

    /** The entries [predicate] keeps, as a set. */
    fun filterIntoSet(predicate: (K, V) -> Boolean): Set<V> {
        val out = HashSet<V>()
        map.forEach { (k, v) -> if (predicate(k, v)) out.add(v) }
        return out
    }

    /** The entries [predicate] keeps, as a list. */
    fun filter(predicate: (K, V) -> Boolean): List<V> {
        val out = ArrayList<V>()
        map.forEach { (k, v) -> if (predicate(k, v)) out.add(v) }
        return out
    }

    fun values(): List<V> = ArrayList(map.values)
}
