/*
 * Shows geocache listings on a map while keeping a relay subscription open for them. The feed
 * reads matching events from the account's cache. A DisposableEffect opens a request for the same
 * filter on the account's finder relays and closes it when the account changes or the screen
 * leaves.
 */
package com.bririria.amethyst.desktop.ui.map

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.bririria.amethyst.commons.feeds.FeedContentState
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nipCCGeocaching.listing.GeocacheListingEvent

/**
 * One filter serves both the local feed and the relay request, so the feed shows exactly the kind
 * the relays are asked for; each request is capped at 2000 events.
 */
private val LISTINGS = Filter(kinds = listOf(GeocacheListingEvent.KIND), limit = 2000)

/** The geocache map of the rail: the listings (kind 37516) on the account's relays, drawn by [DesktopGeocacheMapTab]. */
@Composable
fun GeocacheMapScreen(
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    val account = accountViewModel.account
    val scope = rememberCoroutineScope()
    val feed = remember(account) { FeedContentState({ LISTINGS }, scope, account.cache) }
    DisposableEffect(account) {
        val subId = account.client.newSubId()
        account.client.openReqSubscription(subId, account.finderRelays().associateWith { listOf(LISTINGS) }, account.consumer)
        onDispose { account.client.close(subId) }
    }
    DesktopGeocacheMapTab(feed, accountViewModel, nav)
}
