/*
 * Carries notes from the cache to its observers as sets, one per batch. Nothing is sent for an
 * empty set, and with no collector an emission is lost.
 */
package com.bririria.amethyst.commons.model.cache

import com.bririria.amethyst.commons.model.Note
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/** The notes the cache takes in or loses, as they happen: one set per consumed batch. */
class LiveEventStream {
    /**
     * With 256 extra slots and DROP_OLDEST, tryEmit never suspends or fails. A collector that
     * falls more than 256 bundles behind loses the oldest ones.
     */
    private val newBundles = MutableSharedFlow<Set<Note>>(extraBufferCapacity = 256, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    private val deletedBundles = MutableSharedFlow<Set<Note>>(extraBufferCapacity = 256, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    /** Notes whose event just arrived (or was replaced by a newer version). */
    val newEventBundles: SharedFlow<Set<Note>> = newBundles

    /** Notes whose event was just removed by a deletion request. */
    val deletedEventBundles: SharedFlow<Set<Note>> = deletedBundles

    fun newNotes(notes: Set<Note>) {
        if (notes.isNotEmpty()) newBundles.tryEmit(notes)
    }

    fun deletedNotes(notes: Set<Note>) {
        if (notes.isNotEmpty()) deletedBundles.tryEmit(notes)
    }
}
