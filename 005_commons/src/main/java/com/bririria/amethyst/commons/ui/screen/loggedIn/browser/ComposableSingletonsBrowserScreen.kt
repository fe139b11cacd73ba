/*
 * Holds fixed composable content for icons, menu labels and grid section headers as private
 * top-level values, so every read of a property returns the same lambda object instead of a new
 * one on each recomposition. None of them keep state, and each looks up its string through
 * stringRes when it composes, not when the property is initialised. The () -> Unit values suit
 * plain icon and text slots. The header values need a LazyGridItemScope receiver, so they fit
 * lazy-grid item content. Each Alt value repeats the content of its counterpart as a separate
 * object.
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

/**
 * Hoisted, state-free content lambdas used by [BrowserScreen]'s icon,
 * text and section-header slots.
 */
private val arrowBackIcon: @Composable () -> Unit = { ArrowBackIcon() }

/**
 * Forward arrow drawn at 22.dp, with the browser_go string as its description so the icon is
 * announced as the go action.
 */
private val arrowForwardIcon: @Composable () -> Unit =
    {
        Icon(
            MaterialSymbols.AutoMirrored.arrowForward,
            stringRes(Res.string.browser_go),
            modifier = Modifier.size(22.dp),
        )
    }

/**
 * North-west arrow at 20.dp, tinted with onSurfaceVariant. The colour is read from
 * MaterialTheme.colorScheme each time the lambda composes, so it follows the theme in effect where
 * it is placed.
 */
private val northWestIcon: @Composable () -> Unit =
    {
        Icon(
            MaterialSymbols.northWest,
            stringRes(Res.string.browser_pill_fill_in),
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

// Recent-history row:
//   • moreVertIcon — options icon of the row
//   • removeText   — label of the remove item
//   • deleteIcon   — icon of the remove item
private val moreVertIcon: @Composable () -> Unit = {
    Icon(
        MaterialSymbols.moreVert,
        stringRes(Res.string.browser_recent_options),
    )
}

/**
 * The label is resolved on each composition, so it follows the current string resources.
 */
private val removeText: @Composable () -> Unit = { Text(stringRes(Res.string.browser_recent_remove)) }

/**
 * Passes null as the description, so the icon carries no label of its own; the remove text is the
 * visible wording for the item.
 */
private val deleteIcon: @Composable () -> Unit = { Icon(MaterialSymbols.delete, null) }

// Section headers above each grid section.
@Suppress("RemoveRedundantQualifierName")
private val favoritesHeader: (@Composable LazyGridItemScope.() -> Unit) = {
    SectionHeader(text = com.bririria.amethyst.commons.ui.stringRes(com.bririria.amethyst.commons.resources.Res.string.browser_favorites))
}

/**
 * As in favoritesHeader, the receiver is unused and only limits where the lambda can be passed.
 * The suppression covers the fully qualified stringRes and Res names.
 */
@Suppress("RemoveRedundantQualifierName")
private val favoriteAppRecentHeader: (@Composable LazyGridItemScope.() -> Unit) = {
    SectionHeader(text = com.bririria.amethyst.commons.ui.stringRes(com.bririria.amethyst.commons.resources.Res.string.favorite_app_recent))
}

/**
 * Header for the nsite discovery section.
 */
@Suppress("RemoveRedundantQualifierName")
private val discoverSitesHeader: (@Composable LazyGridItemScope.() -> Unit) = {
    SectionHeader(text = com.bririria.amethyst.commons.ui.stringRes(com.bririria.amethyst.commons.resources.Res.string.browser_discover_nsites))
}

/**
 * Header for the napplet discovery section.
 */
@Suppress("RemoveRedundantQualifierName")
private val discoverNappletsHeader: (@Composable LazyGridItemScope.() -> Unit) = {
    SectionHeader(text = com.bririria.amethyst.commons.ui.stringRes(com.bririria.amethyst.commons.resources.Res.string.browser_discover_napplets))
}

/**
 * Header for the suggested section, built the same way as the other headers.
 */
@Suppress("RemoveRedundantQualifierName")
private val suggestedHeader: (@Composable LazyGridItemScope.() -> Unit) = {
    SectionHeader(text = com.bririria.amethyst.commons.ui.stringRes(com.bririria.amethyst.commons.resources.Res.string.browser_suggested))
}

// Add-to-favorites star icons.
private val favoriteAddIcon: @Composable () -> Unit = {
    Icon(
        MaterialSymbols.starBorder,
        stringRes(Res.string.favorite_app_add),
    )
}

/**
 * Same outlined star and favorite_app_add description as favoriteAddIcon, but a distinct lambda
 * object.
 */
private val favoriteAddIconAlt: @Composable () -> Unit = {
    Icon(
        MaterialSymbols.starBorder,
        stringRes(Res.string.favorite_app_add),
    )
}

// Second options icon with its remove item.
private val moreVertIconAlt: @Composable () -> Unit = {
    Icon(
        MaterialSymbols.moreVert,
        stringRes(Res.string.browser_recent_options),
    )
}

/**
 * Same label as removeText, kept as its own object to pair with moreVertIconAlt.
 */
private val removeTextAlt: @Composable () -> Unit = { Text(stringRes(Res.string.browser_recent_remove)) }

/**
 * Like deleteIcon, this passes a null description and relies on the accompanying remove text.
 */
private val deleteIconAlt: @Composable () -> Unit = { Icon(MaterialSymbols.delete, null) }
