/*
 * Pages back through an open relay group's chat on the group's own relay, with one short-lived
 * subscription per page. Events go straight into the account cache, and the channel's notes then
 * supply the oldest timestamp for the next page's until. The loading flag keeps pages from
 * overlapping, and the status flag ends paging.
 */
package com.bririria.amethyst.commons.chats.publicChannels.relayGroup.datasource

import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.model.nip29RelayGroups.RelayGroupChannel
import com.bririria.amethyst.commons.relayClient.paging.PagingStatus
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.relay.client.listeners.IRequestListener
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.nipC7Chats.ChatEvent
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The history of an open relay group, a page at a time: each [advanceAll] asks the group's relay
 * for the [pageSize] messages before the oldest one held. A page that comes back short marks the
 * history [status] exhausted.
 */
class RelayGroupOpenChatHistorySubAssembler(
    private val account: Account,
    private val channel: RelayGroupChannel,
    private val pageSize: Int = 50,
) {
    private val mutableStatus = MutableStateFlow(PagingStatus())
    val status: StateFlow<PagingStatus> = mutableStatus

    private val mutableLoading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = mutableLoading

    suspend fun advanceAll() {
        // Nothing happens once the history is exhausted or while a page is loading.
        if (mutableStatus.value.exhausted || mutableLoading.value) return
        mutableLoading.value = true
        try {
            // With no messages held, until stays null, so the first page is the newest pageSize
            // messages.
            val oldest = channel.notes.values.mapNotNull { it.createdAt() }.minOrNull()
            // until is one second before the oldest held message. With the oldest at 1000, the
            // page asks for messages at 999 or earlier.
            val filter = Filter(kinds = listOf(ChatEvent.KIND), tags = mapOf("h" to listOf(channel.groupId.id)), until = oldest?.minus(1), limit = pageSize)
            val received = AtomicInteger()
            val done = CompletableDeferred<Unit>()
            val subId = account.client.newSubId()
            val listener =
                object : IRequestListener {
                    override fun onEvent(
                        relay: NormalizedRelayUrl,
                        event: Event,
                        isLive: Boolean,
                    ) {
                        // Counted before consuming, so duplicates and events the cache drops still
                        // count toward a full page.
                        received.incrementAndGet()
                        account.cache.justConsume(event, relay, false)
                    }

                    override fun onEose(relay: NormalizedRelayUrl) {
                        // End of stored events, a close or a failed connection each end the wait;
                        // completing an already completed deferred does nothing.
                        done.complete(Unit)
                    }

                    override fun onClosed(
                        relay: NormalizedRelayUrl,
                        message: String,
                    ) {
                        done.complete(Unit)
                    }

                    override fun onCannotConnect(
                        relay: NormalizedRelayUrl,
                        message: String,
                    ) {
                        done.complete(Unit)
                    }
                }
            account.client.openReqSubscription(subId, mapOf(channel.groupId.relayUrl to listOf(filter)), listener)
            // answered is false only on the 15-second timeout. The subscription is closed either
            // way.
            val answered =
                try {
                    withTimeoutOrNull(15_000) { done.await() } != null
                } finally {
                    account.client.close(subId)
                }
            // A short page after an answer ends paging, for example 30 of 50. A close or failed
            // connection with no events also counts as answered, so it marks the history exhausted
            // too.
            if (answered && received.get() < pageSize) mutableStatus.value = PagingStatus(exhausted = true)
        } finally {
            // Cleared in finally, so a failure or cancellation does not block later pages.
            mutableLoading.value = false
        }
    }
}
