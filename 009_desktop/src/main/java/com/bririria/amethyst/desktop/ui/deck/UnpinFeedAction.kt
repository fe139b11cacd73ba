/*
 * A no-argument callback that unpins a feed by starting, on each call, a new coroutine in the
 * given scope that runs UnpinFeedCoroutine.
 */
package com.bririria.amethyst.desktop.ui.deck

import com.bririria.amethyst.commons.feeds.custom.FeedDefinition
import com.bririria.amethyst.commons.feeds.custom.FeedDefinitionRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class UnpinFeedAction(
    private val scope: CoroutineScope,
    private val feedRepository: FeedDefinitionRepository,
    private val feed: FeedDefinition,
) : () -> Unit {
    override fun invoke() {
        // launch returns at once, so invoke never waits for the unpin to finish.
        scope.launch {
            UnpinFeedCoroutine(feedRepository, feed).invoke(this)
        }
    }
}
