/*
 * Holds pieces of the geocache detail screen as stored composable lambdas, so callers can pass
 * ready-made content such as the title, back icon, map preview, button labels and status strips
 * instead of writing the lambdas inline. Text is looked up through stringRes each time a lambda is
 * composed. RowScope lambdas fill button content slots, and ColumnScope lambdas fill column slots.
 * None of them keeps state, and only the map lambda takes arguments.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.geocaches.detail

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.back
import com.bririria.amethyst.commons.resources.geocache_archived_notice
import com.bririria.amethyst.commons.resources.geocache_didnt_find_it
import com.bririria.amethyst.commons.resources.geocache_ftf_available
import com.bririria.amethyst.commons.resources.geocache_i_found_it
import com.bririria.amethyst.commons.resources.geocache_navigate
import com.bririria.amethyst.commons.resources.route_geocache_detail
import com.bririria.amethyst.commons.ui.note.platform.LocationPreviewMap
import com.bririria.amethyst.commons.ui.stringRes

internal val routeTitle: @Composable () -> Unit =
    { Text(stringRes(Res.string.route_geocache_detail)) }

/**
 * Uses the localized back string as the content description, whereas the navigate and send icons
 * pass null.
 */
internal val backIcon: @Composable () -> Unit =
    { Icon(MaterialSymbols.AutoMirrored.ArrowBack, stringRes(Res.string.back), modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.onSurface) }

/**
 * Arguments arrive by position as latitude, longitude, pin color, emoji, alpha and aspect ratio,
 * so callers must keep that order. The call forwards them by name, so the parameter order of
 * LocationPreviewMap does not matter here.
 */
internal val locationPreviewMap: @Composable (Double, Double, Color, String, Float, Float) -> Unit =
    { latitude, longitude, pinColor, pinEmoji, pinAlpha, aspectRatio ->
        LocationPreviewMap(latitude, longitude, aspectRatio = aspectRatio, pinColor = pinColor, pinEmoji = pinEmoji, pinAlpha = pinAlpha)
    }

/**
 * Places a 16 dp icon, a 6 dp gap and then the label in row order.
 */
internal val navigateButtonContent: @Composable RowScope.() -> Unit =
    {
        Icon(MaterialSymbols.MyLocation, null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(16.dp))
        Spacer(Modifier.size(6.dp))
        Text(stringRes(Res.string.geocache_navigate))
    }

internal val archivedNoticeStrip: @Composable ColumnScope.() -> Unit =
    {
        StatusStrip(stringRes(Res.string.geocache_archived_notice))
    }

/**
 * Two spaces separate the prefix from the localized text.
 */
internal val ftfAvailableStrip: @Composable ColumnScope.() -> Unit =
    {
        // Prefixed with a first-place medal emoji
        StatusStrip("\uD83E\uDD47  " + stringRes(Res.string.geocache_ftf_available))
    }

/**
 * These button labels are text only, without the icon and spacer used in the navigate content.
 */
internal val foundItButtonContent: @Composable RowScope.() -> Unit =
    {
        Text(stringRes(Res.string.geocache_i_found_it))
    }

internal val didntFindItButtonContent: @Composable RowScope.() -> Unit =
    {
        Text(stringRes(Res.string.geocache_didnt_find_it))
    }
