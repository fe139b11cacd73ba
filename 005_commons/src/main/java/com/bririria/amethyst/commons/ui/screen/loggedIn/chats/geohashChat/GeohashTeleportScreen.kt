package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.geohashChat

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.bririria.amethyst.commons.model.navigation.Route
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.geohash_teleport_action
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.navigation.topbars.TopBarExtensibleWithBackButton
import com.bririria.amethyst.commons.ui.platform.GeohashLocationPickerContent
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.viewmodels.AccountViewModel

/**
 * Full-screen geohash picker that teleports the user elsewhere in the
 * world: commits the selected cell via
 * [`AccountViewModel.followGeohash`], then pops back and routes straight
 * to that cell's chat room.
 *
 * Reuses the shared [`GeohashLocationPickerContent`], hosted full-screen
 * inside a scaffold with a back button.
 */
@Composable
fun GeohashTeleportScreen(
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    // Only top and bottom scaffold padding reach the picker, so it keeps the full width. On
    // commit, the cell is followed first. popBack then removes this picker before the chat route
    // is pushed, so the chat takes the picker's place and going back from it does not return to
    // the picker.
    Scaffold(
        topBar = {
            TopBarExtensibleWithBackButton(
                title = {},
                popBack = nav::popBack,
            )
        },
    ) { pad ->
        GeohashLocationPickerContent(
            initialCell = null,
            actionButtonLabel = stringRes(Res.string.geohash_teleport_action),
            onCommit = { cell ->
                accountViewModel.followGeohash(cell)
                nav.popBack()
                nav.nav(Route.GeohashChat(cell, openSpotInfo = true))
            },
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(
                        top = pad.calculateTopPadding(),
                        bottom = pad.calculateBottomPadding(),
                    ),
        )
    }
}
