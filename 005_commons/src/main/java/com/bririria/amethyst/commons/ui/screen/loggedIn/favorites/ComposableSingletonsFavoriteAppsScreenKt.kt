/*
 * Keeps the favorite apps screen's fixed composable lambdas as single instances in one object, so
 * each reference gives back the same slot content. The lambdas are the localized title, the remove
 * action label, a top app bar built from that title, and a delete icon.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.favorites

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.favorite_app_remove
import com.bririria.amethyst.commons.resources.favorite_apps
import com.bririria.amethyst.commons.ui.stringRes

/**
 * Shared composable lambdas used by the favorite apps screen.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal object ComposableSingletonsFavoriteAppsScreenKt {
    internal val favoriteAppsText: @Composable () -> Unit = {
        Text(stringRes(Res.string.favorite_apps))
    }

    /**
     * The bar's title slot takes favoriteAppsText itself, so the title shows the same localized
     * favorite apps string.
     */
    internal val topAppBar: @Composable () -> Unit = {
        TopAppBar(title = favoriteAppsText)
    }

    internal val removeAppText: @Composable () -> Unit = {
        Text(stringRes(Res.string.favorite_app_remove))
    }

    /**
     * Passes no content description for the delete symbol.
     */
    internal val deleteIcon: @Composable () -> Unit = {
        Icon(MaterialSymbols.Delete, contentDescription = null)
    }
}
