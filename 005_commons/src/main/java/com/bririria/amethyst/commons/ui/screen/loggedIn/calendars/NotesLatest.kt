package com.bririria.amethyst.commons.ui.screen.loggedIn.calendars

import com.bririria.amethyst.commons.feeds.FeedState
import com.bririria.amethyst.commons.model.Note

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

// Loaded feeds forward their note lists; any other state yields an empty list.
internal suspend fun FlowCollector<List<Note>>.emitNotesOf(state: FeedState) {
    if (state is FeedState.Loaded) {
        // emitAll suspends for as long as the feed flow runs, so this call returns only once that
        // flow completes.
        emitAll(NotesMapFlow(state.feed))
    } else {
        // Emits exactly one empty list, then returns.
        emitAll(flowOf(emptyList()))
    }
}
