/*
 * Tests that FeedContentState tracks a LocalCache through a filter that is read from a lambda.
 * Events consumed into the cache show up newest first, and a deletion removes its target.
 * checkKeysInvalidateDataAndSendToTop reloads, and bumps scrollToTop, only when the filter it
 * reads has changed.
 */
package com.bririria.amethyst.commons.feeds

import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.quartz.nip09Deletions.DeletionRequestEvent
import com.bririria.quartz.nip10Notes.TextNoteEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

class FeedContentStateTest {
    private val alice = NostrSignerInternal(KeyPair())
    private val bob = NostrSignerInternal(KeyPair())

    /**
     * Any state other than Loaded reads as an empty list, and the !! assumes every listed note
     * already carries its event.
     */
    private fun FeedContentState.contents(): List<String> =
        when (val state = feedContent.value) {
            is FeedState.Loaded -> state.feed.value.list.map { it.event!!.content }
            else -> emptyList()
        }

    @Test
    fun feedFollowsTheCacheAndReloadsWhenItsFilterChanges() {
        val cache = LocalCache()
        // The Unconfined dispatcher starts collectors in the calling thread, and the assertions
        // below read the feed without waiting.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
        var filter = Filter(kinds = listOf(1), authors = listOf(alice.pubKey))
        // The filter is passed as a lambda, so reassigning the var changes what the next check
        // sees.
        val feed = FeedContentState({ filter }, scope, cache)
        assertIs<FeedState.Empty>(feed.feedContent.value)

        val first = alice.signSync<TextNoteEvent>(100, 1, emptyArray(), "first")
        cache.justConsume(first, null, false)
        cache.justConsume(alice.signSync<TextNoteEvent>(200, 1, emptyArray(), "second"), null, false)
        cache.justConsume(bob.signSync<TextNoteEvent>(300, 1, emptyArray(), "bob's"), null, false)
        // Alice's notes come newest first by createdAt, and bob's note is left out by the author
        // filter.
        assertEquals(listOf("second", "first"), feed.contents())

        // Alice's deletion names first through an e tag, which drops it from the feed.
        cache.justConsume(alice.signSync<DeletionRequestEvent>(400, 5, arrayOf(arrayOf("e", first.id)), ""), null, false)
        assertEquals(listOf("second"), feed.contents())

        // Same filter: nothing to reload, the list stays where it is.
        feed.checkKeysInvalidateDataAndSendToTop()
        assertEquals(0, feed.scrollToTop.value)

        filter = Filter(kinds = listOf(1), authors = listOf(bob.pubKey))
        // With the filter now on bob, the check reloads the list and raises scrollToTop from 0 to
        // 1.
        feed.checkKeysInvalidateDataAndSendToTop()
        assertEquals(listOf("bob's"), feed.contents())
        assertEquals(1, feed.scrollToTop.value)
        scope.cancel()
    }
}
