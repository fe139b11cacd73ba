/*
 * Wraps replacing a stored feed with an updated definition as a suspending block over a coroutine
 * scope; the whole definition goes to the repository, not just its id.
 */
package com.bririria.amethyst.desktop.ui.deck

import com.bririria.amethyst.commons.feeds.custom.FeedDefinition
import com.bririria.amethyst.commons.feeds.custom.FeedDefinitionRepository

import kotlinx.coroutines.CoroutineScope

internal class UpdateFeedCoroutine(
    private val feedRepository: FeedDefinitionRepository,
    private val updated: FeedDefinition,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        feedRepository.update(updated)
    }
}
