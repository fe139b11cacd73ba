/*
 * Wraps deleting a feed from the repository as a suspending block over a coroutine scope; only the
 * feed's id reaches the repository, so its other fields play no part.
 */
package com.bririria.amethyst.desktop.ui.deck

import com.bririria.amethyst.commons.feeds.custom.FeedDefinition
import com.bririria.amethyst.commons.feeds.custom.FeedDefinitionRepository

import kotlinx.coroutines.CoroutineScope

internal class DeleteFeedCoroutine(
    private val feedRepository: FeedDefinitionRepository,
    private val feed: FeedDefinition,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        feedRepository.delete(feed.id)
    }
}
