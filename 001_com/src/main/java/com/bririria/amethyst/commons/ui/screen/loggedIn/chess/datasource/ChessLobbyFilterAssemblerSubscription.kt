/*
 * Builds the chess lobby's relay filters and keeps them open on the account's relays while the
 * lobby is composed. The lobby subscription collects the chosen follow list, turns it into filters
 * and hands them to a general subscription. That subscription opens one request over the home and
 * inbox relays and closes it when its effect is disposed. Any change of account, filters or either
 * relay set disposes the old request and opens a new one under a fresh id.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chess.datasource

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.model.topNavFeeds.TopFilter
import com.bririria.amethyst.commons.nip64Chess.ALL_CHESS_KINDS
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip01Core.relay.filters.Filter

/** How many of everyone's chess events the global list asks each relay for. */
private const val GLOBAL_CHESS_LIMIT = 500

/** The lobby's relay filters: the account's games (challenges and moves by it or naming it), and everyone's when [list] is global. */
fun chessLobbyFilters(
    account: Account,
    list: TopFilter,
): List<Filter> =
    listOfNotNull(
        Filter(kinds = ALL_CHESS_KINDS, authors = listOf(account.pubKey)),
        Filter(kinds = ALL_CHESS_KINDS, tags = mapOf("p" to listOf(account.pubKey))),
        if (list is TopFilter.Global) Filter(kinds = ALL_CHESS_KINDS, limit = GLOBAL_CHESS_LIMIT) else null,
    )

/** Keeps the lobby's games coming from the account's relays into the cache while the lobby is shown. */
@Composable
fun ChessLobbyFilterAssemblerSubscription(accountViewModel: AccountViewModel) {
    val account = accountViewModel.account
    val list by account.liveChessFollowLists.collectAsStateWithLifecycle()
    // For Mine this yields two filters: events the account wrote, and events tagging it with p.
    // Global adds a third filter with no author, capped at 500 events per relay.
    RelaySubscription(account, chessLobbyFilters(account, list))
}

/** Keeps [filters] open on [account]'s relays (its home and inbox relays), their events going into its cache, while shown. */
@Composable
fun RelaySubscription(
    account: Account,
    filters: List<Filter>,
) {
    val home by account.homeRelays.flow.collectAsStateWithLifecycle()
    val inbox by account.notificationRelays.flow.collectAsStateWithLifecycle()
    // The effect is keyed on all four inputs, so a change to any of them closes the running
    // request in onDispose before the new one opens.
    DisposableEffect(account, filters, home, inbox) {
        val subId = account.client.newSubId()
        // associateWith maps every relay in the combined collection to the same filter list, and a
        // relay that appears in both sets ends up as one key.
        val relays = home + inbox
        account.client.openReqSubscription(subId, relays.associateWith { filters }, account.consumer)
        // Closing by this id ends only this effect's request; without it, each restart would leave
        // the previous request open.
        onDispose { account.client.close(subId) }
    }
}
