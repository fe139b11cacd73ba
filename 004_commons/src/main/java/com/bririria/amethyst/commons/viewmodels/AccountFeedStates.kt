/*
 * Builds the account's feed states; the chess lobby's filter lambda reads the chosen chess follow
 * list whenever it is called.
 */
package com.bririria.amethyst.commons.viewmodels

import com.bririria.amethyst.commons.feeds.FeedContentState
import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.model.drss.DrssTree
import com.bririria.quartz.nip01Core.core.Address
import com.bririria.amethyst.commons.model.topNavFeeds.TopFilter
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip64Chess.ChessChallengeEvent
import com.bririria.quartz.nip64Chess.ChessGameEvent
import kotlinx.coroutines.CoroutineScope

/** The feeds of the account's screens, kept while the account is logged in. */
class AccountFeedStates(
    account: Account,
    scope: CoroutineScope,
) {
    /** The chess lobby: challenges of the account's games (its list [TopFilter.Mine]), or every challenge and published game. */
    val chessLobbyFeed =
        FeedContentState(
            {
                // Mine asks only for challenges that tag the account's pubkey; Global and people
                // lists also ask for game events.
                when (val it = account.settings.defaultChessFollowList.value) {
                    TopFilter.Mine -> Filter(kinds = listOf(ChessChallengeEvent.KIND), tags = mapOf("p" to listOf(account.pubKey)))
                    // A people list filters by the authors found through DrssTree at its address;
                    // an address that does not parse gives an empty list.
                    TopFilter.Global -> Filter(kinds = listOf(ChessChallengeEvent.KIND, ChessGameEvent.KIND))
                    is TopFilter.PeopleList -> Filter(kinds = listOf(ChessChallengeEvent.KIND, ChessGameEvent.KIND), authors = peopleOf(it))
                }
            },
            scope,
            account.cache,
        )

    /** The authors a list names, through its folders (see [DrssTree.authorsUnder]). */
    private fun peopleOf(list: TopFilter.PeopleList): List<String> = Address.parse(list.addressId)?.let { DrssTree.authorsUnder(it).toList() }.orEmpty()
}
