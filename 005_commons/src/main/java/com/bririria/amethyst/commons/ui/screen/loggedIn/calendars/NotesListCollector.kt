/*
 * Unwraps each loaded feed state into its note list and sends that list to the downstream
 * collector.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.calendars

import com.bririria.amethyst.commons.feeds.LoadedFeedState
import com.bririria.amethyst.commons.model.Note

import kotlinx.collections.immutable.ImmutableList
import kotlinx.coroutines.flow.FlowCollector

internal class NotesListCollector<T>(
    private val downstream: FlowCollector<ImmutableList<Note>>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The unchecked cast throws ClassCastException for any value that is not a
        // LoadedFeedState, whatever T is declared as.
        val it = value as LoadedFeedState
        downstream.emit(it.list)
    }
}
