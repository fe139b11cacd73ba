/*
 * Builds the followed nsite list through the same read, match and map steps as the napplet
 * producer, using nsite notes and follows.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.browser

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.State

import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.model.topNavFeeds.IFeedTopNavFilter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * See [FollowedNappletsProducer] for the same shape applied to
 * the nsite notes and follows.
 */
internal class FollowedNsitesProducer(
    private val favoriteCoordinates: HashSet<String>,
    private val nsiteNotes: State<List<Note>>,
    private val nsiteFollows: State<IFeedTopNavFilter>,
) {
    /**
     * The list is swapped into the scope in one assignment after the IO work completes.
     */
    suspend fun produce(scope: ProduceStateScope<List<DiscoverNostrApp>>) {
        scope.value =
            withContext(Dispatchers.IO) {
                // The notes are read once per call, and that snapshot feeds the whole mapping.
                val notes = readNsiteNotes(nsiteNotes)
                // matchAuthor is bound to the filter returned here, fixed for this call even if
                // nsiteFollows changes.
                val matcher = readNsiteFollows(nsiteFollows)::matchAuthor
                toDiscoverApps(notes, matcher, favoriteCoordinates)
            }
    }
}
