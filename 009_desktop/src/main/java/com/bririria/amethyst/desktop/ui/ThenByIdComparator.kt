package com.bririria.amethyst.desktop.ui

import com.bririria.quartz.nip23LongContent.LongFormContentEvent

class ThenByIdComparator<T>(
    private val previous: Comparator<T>,
) : Comparator<T> {
    override fun compare(
        a: T,
        b: T,
    ): Int {
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) {
            previousCompare
        } else {
            // Ties are broken by event id; a tied pair that isn't LongFormContentEvent throws
            // ClassCastException.
            val id = (a as LongFormContentEvent).id
            val otherId = (b as LongFormContentEvent).id
            compareValues(id, otherId)
        }
    }
}
