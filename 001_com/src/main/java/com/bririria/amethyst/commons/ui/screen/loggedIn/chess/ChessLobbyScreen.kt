/*
 * Shows the chess lobby by taking a feed state held by the account view model and wiring it to
 * lifecycle watching, account-change watching and a lobby subscription before rendering it in a
 * scaffold. The floating new-game button and the empty-state button both set one local flag that
 * shows the new-game dialog. Starting a game publishes a challenge on an IO coroutine, then
 * switches to the main thread to open that game's route. The empty state reads the chosen chess
 * follow list to pick its texts and to decide whether to offer the global list.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chess

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.bririria.amethyst.commons.model.navigation.Route
import com.bririria.amethyst.commons.model.topNavFeeds.TopFilter
import com.bririria.amethyst.commons.nip64Chess.publishChessChallenge
import com.bririria.amethyst.commons.nip64Chess.ui.ChessSideBadge
import com.bririria.amethyst.commons.nip64Chess.ui.NewChessGameButton
import com.bririria.amethyst.commons.nip64Chess.ui.NewChessGameDialog
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.chess_challenge_someone
import com.bririria.amethyst.commons.resources.chess_no_games_here
import com.bririria.amethyst.commons.resources.chess_no_games_here_hint
import com.bririria.amethyst.commons.resources.chess_no_games_hint
import com.bririria.amethyst.commons.resources.chess_no_games_title
import com.bririria.amethyst.commons.resources.chess_see_global_games
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.ui.feeds.RefresheableBox
import com.bririria.amethyst.commons.ui.feeds.RenderFeedContentState
import com.bririria.amethyst.commons.ui.feeds.SaveableFeedContentState
import com.bririria.amethyst.commons.ui.feeds.WatchLifecycleAndUpdateModel
import com.bririria.amethyst.commons.ui.layouts.DisappearingScaffold
import com.bririria.amethyst.commons.ui.navigation.bottombars.FabBottomBarPadded
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.platform.AppBottomBar
import com.bririria.amethyst.commons.ui.screen.loggedIn.chess.datasource.ChessLobbyFilterAssemblerSubscription
import com.bririria.amethyst.commons.feeds.FeedContentState
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip64Chess.Color
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Chess lobby: a feed of chess games filtered by the selected follow list, with a button
 * to challenge an opponent to a new game. Account and hidden-user changes refresh the feed.
 */
@Composable
fun ChessLobbyScreen(
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    // The feed state comes from the account view model's feed states, not from a remember call
    // here, so this composable does not own its lifetime.
    val feedViewModel = accountViewModel.feedStates.chessLobbyFeed
    WatchLifecycleAndUpdateModel(feedViewModel)
    WatchAccountForChessScreen(feedViewModel, accountViewModel)
    ChessLobbyFilterAssemblerSubscription(accountViewModel)

    // Plain remember keeps this flag only while the composable stays in composition, so an
    // Activity recreation closes the dialog.
    var showNewGameDialog by remember { mutableStateOf(false) }

    DisappearingScaffold(
        isInvertedLayout = false,
        topBar = {
            ChessTopBar(accountViewModel, nav)
        },
        bottomBar = {
            AppBottomBar(Route.Chess, nav, accountViewModel) { route ->
                if (route == Route.Chess) {
                    // Re-tapping the Chess tab scrolls the feed back to the top.
                    feedViewModel.sendToTop()
                } else {
                    // Any tab other than Chess is handed to the navigator, so this screen only
                    // handles its own tab itself.
                    nav.navBottomBar(route)
                }
            }
        },
        accountViewModel = accountViewModel,
        floatingButton =
            {
                FabBottomBarPadded(nav) {
                    NewChessGameButton(onClick = { showNewGameDialog = true })
                }
            },
    ) {
        RefresheableBox(feedViewModel, true) {
            // The key names this feed's saved list state, and the same string is passed below as
            // routeForLastRead.
            SaveableFeedContentState(feedViewModel, "ChessLobbyFeed") { listState ->
                RenderFeedContentState(
                    feedState = feedViewModel,
                    accountViewModel = accountViewModel,
                    listState = listState,
                    nav = nav,
                    routeForLastRead = "ChessLobbyFeed",
                    emptyContent = { NoChessGames(accountViewModel) { showNewGameDialog = true } },
                )
            }
        }
    }

    // The dialog is placed after the scaffold, outside its content, and stays shown while the flag
    // set by either new-game button is true.
    if (showNewGameDialog) {
        NewChessGameDialog(
            onDismiss = { showNewGameDialog = false },
            onStart = { opponentPubkey, myColor ->
                showNewGameDialog = false
                accountViewModel.viewModelScope.launch(Dispatchers.IO) {
                    accountViewModel.reportSignerErrors {
                        // Navigation below runs only if this call returns; anything it throws goes
                        // through reportSignerErrors instead.
                        val challenge = publishChessChallenge(accountViewModel.account, myColor, opponentPubkey)
                        // The coroutine was launched on Dispatchers.IO, so it switches to Main
                        // before touching navigation.
                        withContext(Dispatchers.Main) {
                            // Open the newly created game.
                            nav.nav(Route.ChessGame(challenge.id))
                        }
                    }
                }
            },
        )
    }
}

/**
 * Empty state of the lobby: the message depends on whether the user's own list is selected,
 * a button switches to the global list when another list is selected, and another starts a
 * new game.
 */
@Composable
private fun NoChessGames(
    accountViewModel: AccountViewModel,
    onNewGame: () -> Unit,
) {
    // Collected with lifecycle awareness, so changing the list, for example with the global button
    // below, recomposes this empty state.
    val list by accountViewModel.account.settings.defaultChessFollowList
        .collectAsStateWithLifecycle()
    // Mine gets the general no-games texts, and every other filter gets the "here" texts. For
    // example, Global shows the "here" texts and hides the switch button, while Mine shows the
    // general texts and still offers the switch.
    val onMine = list is TopFilter.Mine
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ChessSideBadge(Color.WHITE, 64.dp)
            ChessSideBadge(Color.BLACK, 64.dp)
        }
        Spacer(Modifier.height(16.dp))
        Text(
            text = if (onMine) stringRes(Res.string.chess_no_games_title) else stringRes(Res.string.chess_no_games_here),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = if (onMine) stringRes(Res.string.chess_no_games_hint) else stringRes(Res.string.chess_no_games_here_hint),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(20.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // The button is hidden only when Global is already selected, because switching to it
            // would change nothing.
            if (list !is TopFilter.Global) {
                OutlinedButton(
                    onClick = { accountViewModel.account.settings.changeDefaultChessFollowList(TopFilter.Global) },
                ) { Text(stringRes(Res.string.chess_see_global_games)) }
            }
            Button(onClick = onNewGame) { Text(stringRes(Res.string.chess_challenge_someone)) }
        }
    }
}

/**
 * Re-checks the feed when the chess follow lists or the hidden-users set change. The collected
 * values are used only as LaunchedEffect keys, so the effect runs once on first composition and
 * again whenever the account view model or either value changes.
 */
@Composable
private fun WatchAccountForChessScreen(
    feedViewModel: com.bririria.amethyst.commons.feeds.FeedContentState,
    accountViewModel: AccountViewModel,
) {
    val scope by accountViewModel.account.liveChessFollowLists
        .collectAsStateWithLifecycle()
    val dir by accountViewModel.account.hiddenUsers.flow
        .collectAsStateWithLifecycle()

    LaunchedEffect(accountViewModel, scope, dir) {
        // Runs in a coroutine that is cancelled and restarted whenever a key changes, so rapid
        // follow-list or hidden-user updates restart the call instead of running it side by side.
        feedViewModel.checkKeysInvalidateDataAndSendToTop()
    }
}
