/*
 * Wraps adding a fixed feed definition to the repository as a suspending block over a coroutine
 * scope, so the work can run later inside any coroutine.
 */
package com.bririria.amethyst.desktop.ui.deck

import com.bririria.amethyst.commons.feeds.custom.FeedDefinition
import com.bririria.amethyst.commons.feeds.custom.FeedDefinitionRepository

import kotlinx.coroutines.CoroutineScope

internal class AddFeedCoroutine(
    private val feedRepository: FeedDefinitionRepository,
    private val feed: FeedDefinition,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        feedRepository.add(feed)
    }
}
