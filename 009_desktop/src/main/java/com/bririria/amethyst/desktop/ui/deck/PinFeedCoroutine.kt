/*
 * Wraps pinning a feed in the repository as a suspending block over a coroutine scope; only the
 * feed's id is passed to the repository.
 */
package com.bririria.amethyst.desktop.ui.deck

import com.bririria.amethyst.commons.feeds.custom.FeedDefinition
import com.bririria.amethyst.commons.feeds.custom.FeedDefinitionRepository

import kotlinx.coroutines.CoroutineScope

internal class PinFeedCoroutine(
    private val feedRepository: FeedDefinitionRepository,
    private val feed: FeedDefinition,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        feedRepository.pin(feed.id)
    }
}
