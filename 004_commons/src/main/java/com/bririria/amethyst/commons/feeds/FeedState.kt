/*
 * A Loaded value stays the same object while the notes in its StateFlow change; Loading and Empty
 * carry no data.
 */
package com.bririria.amethyst.commons.feeds

import androidx.compose.runtime.Immutable
import androidx.compose.runtime.Stable
import com.bririria.amethyst.commons.model.Note
import kotlinx.collections.immutable.ImmutableList
import kotlinx.coroutines.flow.StateFlow

/** What a feed shows: nothing yet, nothing at all, or its notes ([Loaded.feed], updated in place). */
@Stable
sealed interface FeedState {
    data object Loading : FeedState

    data object Empty : FeedState

    /**
     * Not a data class, so two Loaded values are equal only when they are the same instance.
     */
    class Loaded(
        val feed: StateFlow<LoadedFeedState>,
    ) : FeedState
}

/** The notes of a loaded feed, in display order. */
@Immutable
data class LoadedFeedState(
    val list: ImmutableList<Note>,
)
