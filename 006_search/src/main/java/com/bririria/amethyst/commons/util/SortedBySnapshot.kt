package com.bririria.amethyst.commons.util

/**
 * Sorts by [selector], computing each element's key once before sorting (a plain `sortedBy`
 * calls it on every comparison). Stable: equal keys keep their order.
 */
inline fun <T, R : Comparable<R>> List<T>.sortedBySnapshot(crossinline selector: (T) -> R): List<T> =
    map { it to selector(it) }
        .sortedWith { a, b -> a.second.compareTo(b.second) }
        .map { it.first }
