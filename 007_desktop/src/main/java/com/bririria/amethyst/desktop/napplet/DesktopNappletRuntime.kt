package com.bririria.amethyst.desktop.napplet

import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.napplet.NappletIncBus
import com.bririria.amethyst.commons.napplet.NappletIntentDispatcher
import com.bririria.amethyst.commons.napplet.blobs.NappletBlobCache
import com.bririria.amethyst.commons.napplet.gateways.AccountNappletOutboxGateway
import com.bririria.amethyst.commons.napplet.protocol.NappletProtocolJson
import com.bririria.amethyst.commons.napplet.webxdc.WebxdcBundles
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.relay.client.listeners.IRequestListener
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.nip01Core.relay.normalizer.RelayUrlNormalizer
import com.bririria.stubs.chromium.StandInChromium
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * What every napplet session of the app shares: the Chromium engine and its SOCKS routes, the
 * blob cache and webxdc bundles, the HTTP clients, the INC bus, the intent dispatcher and the
 * live relay subscriptions.
 */
class DesktopNappletRuntime(
    val engine: DesktopCefEngine,
    cache: NappletBlobCache,
    private val httpClientFor: (Boolean) -> OkHttpClient,
    appScope: CoroutineScope,
    torPort: StateFlow<Int?>,
    private val torEnabled: () -> Boolean,
    webxdc: WebxdcBundles,
) {
    val blobCache = cache
    val webxdcBundles = webxdc
    val routes: DesktopSocksRouter = engine.router.also { it.torPort = torPort }

    /** Whether sessions show in the Chromium stand-in (stubs/) instead of Chromium. */
    val chromiumStandIn: Boolean = StandInChromium.chosen()

    /** How long a session waits for Tor before it gives up. */
    val torWaitMs = TOR_WAIT_MS

    /** Set by the host once it can open handler napplets. */
    @Volatile
    var intents: NappletIntentDispatcher<CefNappletSession>? = null

    val incBus = NappletIncBus<CefNappletSession>()
    val attendance = SessionAttendance()
    val liveSubscriptions = LiveSubscriptions(appScope)

    /** Napplet bundles are fetched over Tor whenever Tor is on. */
    fun nappletBlobsUseTor(): Boolean = torEnabled()

    fun httpClient(useTor: Boolean): OkHttpClient = httpClientFor(useTor)

    fun trimBlobCache() = blobCache.trimToSize(BLOB_CACHE_BYTES)

    /** The sessions that have a browser now. */
    class SessionAttendance {
        private val present = ConcurrentHashMap.newKeySet<CefNappletSession>()

        fun set(
            session: CefNappletSession,
            here: Boolean,
        ) {
            if (here) present.add(session) else present.remove(session)
        }

        fun forget(session: CefNappletSession) = present.remove(session)

        val count: Int get() = present.size
    }

    /**
     * The napplets' `relay.subscribe` subscriptions on the account's relays (or the ones named, or
     * the authors' outbox relays), each event pushed to its session as `relay.event`. Opens and
     * closes apply in arrival order: a close that arrived before its open cancels it.
     */
    class LiveSubscriptions(
        private val scope: CoroutineScope,
    ) {
        private val arrivals = AtomicLong()
        private val open = ConcurrentHashMap<Pair<CefNappletSession, String>, Pair<Account, String>>()
        private val closedAt = ConcurrentHashMap<Pair<CefNappletSession, String>, Long>()

        fun arrival(): Long = arrivals.incrementAndGet()

        fun open(
            session: CefNappletSession,
            subId: String,
            filters: List<Filter>,
            account: Account?,
            arrivedAt: Long,
            relays: List<String>,
            outbox: Boolean,
            mayDecrypt: Boolean,
            send: (String) -> Unit,
        ) {
            account ?: return
            val key = session to subId
            if ((closedAt[key] ?: -1) > arrivedAt) return
            close(session, subId, arrivedAt)
            scope.launch {
                val named = relays.mapNotNull { RelayUrlNormalizer.normalizeOrNull(it) }.toSet()
                val targets: Set<NormalizedRelayUrl> =
                    when {
                        named.isNotEmpty() -> named
                        outbox -> AccountNappletOutboxGateway(account).subscriptionRelays(filters, filters.flatMap { it.authors.orEmpty() }, emptyList())
                        else -> account.finderRelays()
                    }
                if (targets.isEmpty() || session.isClosed) return@launch
                val relaySubId = account.client.newSubId()
                val entry = account to relaySubId
                open[key] = entry
                account.client.openReqSubscription(
                    relaySubId,
                    targets.associateWith { filters },
                    object : IRequestListener {
                        override fun onEvent(
                            relay: NormalizedRelayUrl,
                            event: Event,
                            isLive: Boolean,
                        ) = send(NappletProtocolJson.encodeSubscriptionEvent(subId, event))
                    },
                )
                if ((closedAt[key] ?: -1) > arrivedAt) {
                    open.remove(key, entry)
                    account.client.close(relaySubId)
                }
            }
        }

        fun close(
            session: CefNappletSession,
            subId: String,
            arrivedAt: Long,
        ) {
            val key = session to subId
            closedAt[key] = arrivedAt
            open.remove(key)?.let { (account, relaySubId) -> account.client.close(relaySubId) }
        }

        fun closeAllFor(session: CefNappletSession) {
            open.keys.filter { it.first === session }.forEach { close(session, it.second, Long.MAX_VALUE) }
            closedAt.keys.removeAll { it.first === session }
        }
    }

    private companion object {
        const val TOR_WAIT_MS = 60_000L
        const val BLOB_CACHE_BYTES = 512L * 1024 * 1024
    }
}
