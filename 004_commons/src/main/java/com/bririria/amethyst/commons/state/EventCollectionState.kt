/*
 * Keeps a screen's events in a StateFlow, always sorted newest first by createdAt, and keeps a
 * second copy of an id out when adding.
 */
package com.bririria.amethyst.commons.state

import com.bririria.quartz.nip01Core.core.Event
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** A list of events a screen shows, newest first, that its actions change in place. */
class EventCollectionState<T : Event> {
    private val items = MutableStateFlow<List<T>>(emptyList())

    val flow: StateFlow<List<T>> = items

    fun set(events: List<T>) {
        // Every set sorts again; events with the same createdAt keep their given order, since the
        // sort is stable.
        items.value = events.sortedByDescending { it.createdAt }
    }

    fun add(event: T) {
        // An id already present is ignored; otherwise the whole list is sorted again with the new
        // event in it.
        if (items.value.none { it.id == event.id }) set(items.value + event)
    }

    fun remove(id: String) {
        // An unknown id leaves the list as it is.
        items.value = items.value.filter { it.id != id }
    }
}
