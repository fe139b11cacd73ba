/*
 * Draws the chess lobby's top bar. The back button pops the navigator, and the two filter chips
 * read and write the account setting that picks which follow list the lobby shows. The chips keep
 * no state of their own: a tap only changes the setting, and the selection moves once the
 * collected flow gives the new value back.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chess

import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.bririria.amethyst.commons.model.topNavFeeds.TopFilter
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.viewmodels.AccountViewModel

/** The lobby's bar: back, the title, and the follow list whose games the lobby shows (the account's own, or everyone's). */
@Composable
fun ChessTopBar(
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    val settings = accountViewModel.account.settings
    // This is collected with lifecycle awareness, so the chips follow the setting only while the
    // screen is at least started.
    val list by settings.defaultChessFollowList.collectAsStateWithLifecycle()
    TopAppBar(
        title = ComposableSingletonsChessLobbyScreenKt.lambda_1667831846,
        navigationIcon = { IconButton(onClick = nav::popBack, content = ComposableSingletonsChessLobbyScreenKt.lambda_1501811910) },
        actions = {
            FilterChip(list is TopFilter.Mine, { settings.changeDefaultChessFollowList(TopFilter.Mine) }, { Text("My games") })
            FilterChip(list is TopFilter.Global, { settings.changeDefaultChessFollowList(TopFilter.Global) }, { Text("Global") })
        },
    )
}
