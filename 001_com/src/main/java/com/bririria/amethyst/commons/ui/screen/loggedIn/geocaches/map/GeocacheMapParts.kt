package com.bririria.amethyst.commons.ui.screen.loggedIn.geocaches.map

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.bririria.amethyst.commons.feeds.FeedState
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.geocache_unnamed
import com.bririria.amethyst.commons.resources.open_listing
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.ui.note.GeocachePalette
import com.bririria.amethyst.commons.ui.note.GeocacheSpecLine
import com.bririria.amethyst.commons.ui.note.geocacheEmoji
import com.bririria.amethyst.commons.ui.note.geocachePoint
import com.bririria.quartz.nipCCGeocaching.listing.GeocacheListingEvent

import kotlin.math.pow
import kotlin.math.roundToLong

/**
 * Zoom levels for the geocache map: [GEOCACHE_MAP_INITIAL_ZOOM] is the world view the screen opens at,
 * [GEOCACHE_MAP_FIRST_ZOOM] and [GEOCACHE_MAP_FIRST_CLUSTERED_ZOOM] are the levels for the first jump in.
 */
internal const val GEOCACHE_MAP_INITIAL_ZOOM = 3.0
internal const val GEOCACHE_MAP_FIRST_ZOOM = 13.0
internal const val GEOCACHE_MAP_FIRST_CLUSTERED_ZOOM = 11.0

/**
 * Visible-cache count above which the map switches from one-pin-per-listing to grouped
 * [GeocacheMapMark.Cluster]s that the user drills into by zooming.
 */
internal const val GEOCACHE_CLUSTER_THRESHOLD = 50

/**
 * Grid cell, in degrees, for clustering visible caches at [zoom]: the width of 40 pixels on a
 * 256-pixel world tile scaled by 2^zoom.
 */
internal fun geocacheClusterCellSize(zoom: Double): Double = 40.0 / (256.0 * 2.0.pow(zoom)) * 360.0

/** Map pin for a listing: emoji glyph over a state-aware color (prize for unclaimed 1st-to-find;
 * muted for closed/archived). */
internal fun geocachePin(
    listing: GeocacheListingEvent,
    found: Set<String>,
    palette: GeocachePalette,
): GeocachePin {
    // Membership is checked by the listing's address value, so found must hold those values.
    val mine = listing.address().toValue() in found
    // A first-to-find listing that already has a winner counts as closed, like an archived one.
    val closed = listing.isArchived() || listing.firstToFindWinner() != null
    val color =
        when {
            closed -> palette.over
            mine -> palette.proven
            listing.isFirstToFind() -> palette.prize
            else -> palette.live
        }
    return GeocachePin(
        color,
        geocacheEmoji(listing.cacheType()),
        if (closed) 0.45f else 1f,
    )
}

/**
 * The content the map draws: one [GeocacheMapMark] per listing when few are visible (so each stays
 * tappable), or grid clusters once there are more than [GEOCACHE_CLUSTER_THRESHOLD]. A cell holding a
 * single listing still becomes a [GeocacheMapMark.Cache]; larger cells are placed at their first listing.
 */
internal fun geocacheMapMarks(
    listings: List<GeocacheListingEvent>,
    zoom: Double,
): List<GeocacheMapMark> {
    // Listings with no point are dropped before counting, so the threshold counts only placeable
    // caches.
    val withPoint = listings.mapNotNull { l -> geocachePoint(l)?.let { p -> l to p } }
    // Exactly 50 placeable listings still get one pin each.
    if (withPoint.size <= GEOCACHE_CLUSTER_THRESHOLD) {
        return withPoint.map { (l, p) ->
            GeocacheMapMark.Cache(l, p.first.toDouble(), p.second.toDouble())
        }
    }
    // Worked example: at zoom 11 a cell is 40 / (256 × 2048) × 360 ≈ 0.0275°; at zoom 3 it is ≈
    // 7.03°. Each zoom step halves the cell.
    val cell = geocacheClusterCellSize(zoom)
    // Keys are rounded cell indices for both coordinates, so points within half a cell of the same
    // grid node share a mark. groupBy keeps first-seen order, so marks follow the input order.
    return withPoint
        .groupBy { (_, p) ->
            (p.first.toDouble() / cell).roundToLong() to (p.second.toDouble() / cell).roundToLong()
        }.values
        .map { group ->
            val (l, p) = group.first()
            if (group.size == 1) {
                GeocacheMapMark.Cache(l, p.first.toDouble(), p.second.toDouble())
            } else {
                GeocacheMapMark.Cluster(group.size, p.first.toDouble(), p.second.toDouble())
            }
        }
}

/**
 * The geocaching listings of a loaded [feedState], recomputed whenever the loaded feed changes;
 * empty while the feed is not loaded.
 */
@Composable
internal fun rememberGeocacheListings(feedState: FeedState): List<GeocacheListingEvent> {
    // Any state other than Loaded returns an empty list before collecting the feed.
    val loaded by (feedState as? FeedState.Loaded)?.feed?.collectAsStateWithLifecycle() ?: return emptyList()
    // Recomputed only when the collected feed value changes, not on every recomposition.
    return remember(loaded) { loaded.list.mapNotNull { it.event as? GeocacheListingEvent } }
}

/**
 * Preview sheet shown when a pin is tapped: name + spec line, with a button that calls [onOpen].
 */
@Composable
internal fun GeocachePeekSheet(
    listing: GeocacheListingEvent,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier.fillMaxWidth().padding(12.dp),
        tonalElevation = 4.dp,
        shadowElevation = 6.dp,
    ) {
        Column(Modifier.padding(14.dp)) {
            val emoji = geocacheEmoji(listing.cacheType())
            // A blank or whitespace-only name falls back to the unnamed label.
            val name = listing.cacheName()?.trim()?.takeIf { it.isNotBlank() }
            Text(
                emoji + "  " + (name ?: stringRes(Res.string.geocache_unnamed)),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleSmall,
            )
            GeocacheSpecLine(listing.cacheType(), listing.cacheSize(), listing.difficulty(), listing.terrain())
            Spacer(Modifier.height(10.dp))
            Button(onClick = onOpen, modifier = Modifier.fillMaxWidth()) {
                Text(stringRes(Res.string.open_listing))
            }
        }
    }
}
