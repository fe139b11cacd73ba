/*
 * Lays out the chess screen as the shared lobby on the left and a 400 dp pane of the user's games
 * on the right. The pane recomputes ChessGameLists from the account's cache on a background
 * dispatcher each time the cache reports new events. It splits the active games into three lists
 * and renders them, with the completed and public games, in one lazy column. Dismissals and the
 * refresh counter are local state that rebuild the flow when they change, and every row opens its
 * game through nav.
 */
package com.bririria.amethyst.desktop.chess

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.model.cache.UserMetadataCache
import com.bririria.amethyst.commons.model.navigation.Route
import com.bririria.amethyst.commons.nip64Chess.ChessGameLists
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.screen.loggedIn.chess.ChessLobbyScreen
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip64Chess.LiveChessGameState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onSubscription

private typealias ActiveEntry = Map.Entry<String, LiveChessGameState>

/**
 * The screen of `Route.Chess`: the lobby (the feed of games and the challenge button) and beside
 * it the user's game lists: games in play, the challenges made and received, the completed games,
 * and the games others play; each opens its game.
 */
@Composable
fun ChessScreen(
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    Row(Modifier.fillMaxSize()) {
        Box(Modifier.weight(1f)) { ChessLobbyScreen(accountViewModel, nav) }
        VerticalDivider()
        ChessGameListsPane(accountViewModel, nav, Modifier.width(400.dp).fillMaxSize())
    }
}

@Composable
private fun ChessGameListsPane(
    accountViewModel: AccountViewModel,
    nav: INav,
    modifier: Modifier,
) {
    val account = accountViewModel.account
    val metadataCache = remember(account) { UserMetadataCache(account.cache) }
    // Ids of completed games hidden from the list. This composition is their only holder, so they
    // return when the pane is composed anew.
    var dismissed by remember { mutableStateOf(emptySet<String>()) }
    // Bumped by the refresh button. Its only role is as a key that rebuilds the flow below.
    var refreshes by remember { mutableIntStateOf(0) }
    // A change of account, dismissals or refresh count builds a new flow, and collectAsState drops
    // the old one. The seeded empty set makes the lists appear at once rather than after the next
    // event bundle. Each bundle then recomputes all the lists off the UI thread.
    val lists by remember(account, dismissed, refreshes) {
        account.cache.live.newEventBundles
            .onSubscription { emit(emptySet()) }
            .map { ChessGameLists.of(account.cache, account, dismissed) }
            .flowOn(Dispatchers.Default)
    }.collectAsState(ChessGameLists(emptyMap(), emptyList(), emptyList()))
    val onSelectGame: (String) -> Unit = { nav.nav(Route.ChessGame(it)) }
    // Accepted games go to playing, and unaccepted ones that are not incoming go to challenges.
    // Incoming ones go to their own list whatever their acceptance, so an accepted incoming game
    // is in both playing and incoming.
    val active = lists.active.entries.toList()
    val playing = active.filter { it.value.accepted }
    val challenges = active.filter { !it.value.accepted && !it.value.isIncomingChallenge }
    val incoming = active.filter { it.value.isIncomingChallenge }
    val singletons = `ComposableSingletons$ChessScreenKt`

    LazyColumn(modifier.padding(horizontal = 12.dp)) {
        item {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Games", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                IconButton(onClick = { refreshes++ }, content = singletons.`lambda$242910622`)
            }
        }
        // This section header shows even when no game is in play, unlike the challenge and
        // incoming headers.
        item(content = singletons.`lambda$-328341327`)
        activeGames(playing, ActiveGamesContentType(ActiveGamesNullContentType, playing), metadataCache, onSelectGame)
        if (challenges.isNotEmpty()) {
            item(content = singletons.`lambda$1821617690`)
            activeGames(challenges, ActiveGamesItemContentType(ActiveGamesNullContentType, challenges), metadataCache, onSelectGame)
        }
        if (incoming.isNotEmpty()) {
            item(content = singletons.`lambda$-2090676136`)
            activeGames(incoming, ActiveGamesItemContentType(ActiveGamesNullContentType, incoming), metadataCache, onSelectGame)
        }
        if (lists.completed.isNotEmpty()) {
            item {
                Spacer(Modifier.height(16.dp))
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                    Text("Completed Games", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    // Dismisses every completed game at once by adding all their ids, which the
                    // next ChessGameLists.of receives.
                    TextButton(onClick = { dismissed = dismissed + lists.completed.map { it.id } }, content = singletons.`lambda$-1960136583`)
                }
            }
            val completed = lists.completed
            // A single row's dismiss adds just that game's id.
            val content = CompletedGameItemContent(completed, account.pubKey, metadataCache, onSelectGame) { dismissed = dismissed + it.id }
            items(
                completed.size,
                key = CompletedGamesKey({ it.id }, completed),
                contentType = CompletedGamesContentType(CompletedGamesNullContentType, completed),
            ) { content(this, it) }
        }
        if (lists.public.isNotEmpty()) {
            item(content = singletons.`lambda$-1708002666`)
            val public = lists.public
            // Opening a public game uses the same ChessGame route as the user's own games.
            val content = PublicGameItemContent(public, metadataCache) { nav.nav(Route.ChessGame(it.id)) }
            // Public games are keyed by id, so rows keep their state when the list reorders. Ids
            // must be unique within the list, as Compose rejects duplicate keys.
            items(public.size, key = { public[it].id }) { content(this, it) }
        }
        item(content = singletons.`lambda$1672050604`)
    }
}

/** The rows of [games], each opening its game. */
private fun LazyListScope.activeGames(
    games: List<ActiveEntry>,
    contentType: (Int) -> Any?,
    metadataCache: UserMetadataCache,
    onSelectGame: (String) -> Unit,
) {
    val content = ActiveGameItemContent(games, metadataCache, onSelectGame)
    // Lays the rows of one section into the surrounding column, passing the caller's contentType
    // straight through.
    items(games.size, key = ActiveGamesKey({ it.key }, games), contentType = contentType) { content(this, it) }
}
