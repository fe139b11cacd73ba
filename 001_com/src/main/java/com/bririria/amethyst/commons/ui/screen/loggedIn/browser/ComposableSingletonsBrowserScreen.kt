/*
 * Holds the browser screen's fixed composable pieces, such as icons, menu text and grid section
 * headers, as lambdas created once when the object is first used. Callers can pass these same
 * instances on every recomposition instead of building a new lambda at each call site. Each piece
 * that shows text reads its label through stringRes, so the label comes from the string resources.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.browser

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.browser_discover_napplets
import com.bririria.amethyst.commons.resources.browser_discover_nsites
import com.bririria.amethyst.commons.resources.browser_favorites
import com.bririria.amethyst.commons.resources.browser_go
import com.bririria.amethyst.commons.resources.browser_pill_fill_in
import com.bririria.amethyst.commons.resources.browser_recent_options
import com.bririria.amethyst.commons.resources.browser_recent_remove
import com.bririria.amethyst.commons.resources.browser_suggested
import com.bririria.amethyst.commons.resources.favorite_app_add
import com.bririria.amethyst.commons.resources.favorite_app_recent
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.ui.note.ArrowBackIcon

internal object ComposableSingletonsBrowserScreen {
    val backIcon: @Composable () -> Unit = { ArrowBackIcon() }

    /**
     * The AutoMirrored arrow is meant to point the other way in right-to-left layouts, and its
     * size is fixed at 22dp.
     */
    val goIcon: @Composable () -> Unit = { Icon(MaterialSymbols.AutoMirrored.arrowForward, stringRes(Res.string.browser_go), Modifier.size(22.dp)) }

    /**
     * Drawn at 20dp and tinted onSurfaceVariant. The colour is read from the current MaterialTheme
     * each time the lambda composes, so it follows theme changes.
     */
    val fillInIcon: @Composable () -> Unit = {
        Icon(MaterialSymbols.northWest, stringRes(Res.string.browser_pill_fill_in), Modifier.size(20.dp), MaterialTheme.colorScheme.onSurfaceVariant)
    }

    val recentOptionsIcon: @Composable () -> Unit = { Icon(MaterialSymbols.moreVert, stringRes(Res.string.browser_recent_options)) }

    val recentRemoveText: @Composable () -> Unit = { Text(stringRes(Res.string.browser_recent_remove)) }

    /**
     * Passes null where the other icons here pass a description string.
     */
    val recentRemoveIcon: @Composable () -> Unit = { Icon(MaterialSymbols.delete, null) }

    /**
     * Header lambdas take LazyGridItemScope as their receiver, so they can be handed directly to a
     * lazy grid item slot.
     */
    val favoritesHeader: @Composable LazyGridItemScope.() -> Unit = { SectionHeader(stringRes(Res.string.browser_favorites)) }

    /**
     * Takes its title from the favorite_app_recent string rather than from one of the browser_
     * strings.
     */
    val recentHeader: @Composable LazyGridItemScope.() -> Unit = { SectionHeader(stringRes(Res.string.favorite_app_recent)) }

    val discoverNsitesHeader: @Composable LazyGridItemScope.() -> Unit = { SectionHeader(stringRes(Res.string.browser_discover_nsites)) }

    val discoverNappletsHeader: @Composable LazyGridItemScope.() -> Unit = { SectionHeader(stringRes(Res.string.browser_discover_napplets)) }

    val suggestedHeader: @Composable LazyGridItemScope.() -> Unit = { SectionHeader(stringRes(Res.string.browser_suggested)) }

    val addFavoriteIcon: @Composable () -> Unit = { Icon(MaterialSymbols.starBorder, stringRes(Res.string.favorite_app_add)) }

    /**
     * Same content as addFavoriteIcon, but a separate lambda instance. The same holds for each Alt
     * field below and its counterpart above.
     */
    val addFavoriteIconAlt: @Composable () -> Unit = { Icon(MaterialSymbols.starBorder, stringRes(Res.string.favorite_app_add)) }

    val recentOptionsIconAlt: @Composable () -> Unit = { Icon(MaterialSymbols.moreVert, stringRes(Res.string.browser_recent_options)) }

    val recentRemoveTextAlt: @Composable () -> Unit = { Text(stringRes(Res.string.browser_recent_remove)) }

    val recentRemoveIconAlt: @Composable () -> Unit = { Icon(MaterialSymbols.delete, null) }
}
