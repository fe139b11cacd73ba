/*
 * Gathers the napplet notes and the follow filter, then maps them into DiscoverNostrApp entries
 * marked against the favorite coordinates.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.browser

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.State

import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.model.topNavFeeds.IFeedTopNavFilter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Builds the followed napplets list on the IO dispatcher and publishes it
 * into a `ProduceStateScope<List<DiscoverNostrApp>>`.
 */
internal class FollowedNappletsProducer(
    private val favoriteCoordinates: HashSet<String>,
    private val nappletNotes: State<List<Note>>,
    private val nappletFollows: State<IFeedTopNavFilter>,
) {
    /**
     * scope.value is assigned only after withContext returns, so the old list stays visible during
     * the build, and a cancelled build publishes nothing.
     */
    suspend fun produce(scope: ProduceStateScope<List<DiscoverNostrApp>>) {
        scope.value =
            withContext(Dispatchers.IO) {
                val notes = readNappletNotes(nappletNotes)
                // The bound reference captures the filter read at this moment, so later changes to
                // nappletFollows do not affect this run.
                val matcher = readNappletFollows(nappletFollows)::matchAuthor
                // The favoriteCoordinates set is handed over as held, not copied, and is read on
                // the IO thread.
                toDiscoverApps(notes, matcher, favoriteCoordinates)
            }
    }
}
