/*
 * Supplies one shared composable lambda, built once inside an object, that draws the three-dot
 * icon for the group list's overflow menu.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.cordnGroup

import androidx.compose.runtime.Composable

import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.more_options
import com.bririria.amethyst.commons.ui.stringRes

/**
 * Composable lambdas used by the `CordnGroupListScreen.kt` screen.
 */
object ComposableSingletonsCordnGroupListScreen {
    /** Overflow-menu icon — three dots. */
    val lambdaMoreOptionsIcon: @Composable () -> Unit = @Composable {
        // The icon has no visible text, so the more_options string is its only accessible label.
        Icon(
            symbol = MaterialSymbols.MoreVert,
            contentDescription = stringRes(Res.string.more_options),
        )
    }
}
