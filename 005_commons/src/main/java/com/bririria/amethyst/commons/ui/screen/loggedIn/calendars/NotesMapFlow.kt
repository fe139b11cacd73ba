/*
 * Maps a flow of loaded feed states to a flow of their immutable note lists, one list per state,
 * in the same order.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.calendars

import com.bririria.amethyst.commons.feeds.LoadedFeedState
import com.bririria.amethyst.commons.model.Note

import kotlinx.collections.immutable.ImmutableList
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class NotesMapFlow(
    private val source: Flow<LoadedFeedState>,
) : Flow<ImmutableList<Note>> {
    override suspend fun collect(collector: FlowCollector<ImmutableList<Note>>) {
        // Errors and cancellation from the source pass straight through to the caller's collect.
        source.collect(NotesListCollector(collector))
    }
}
