package com.bririria.amethyst.desktop.ui.map

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.bririria.amethyst.commons.feeds.FeedContentState
import com.bririria.amethyst.commons.model.navigation.Route
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.geocache_map_long_press
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.note.geocachePoint
import com.bririria.amethyst.commons.ui.note.rememberGeocachePalette
import com.bririria.amethyst.commons.ui.screen.loggedIn.geocaches.rememberMyFoundCacheIds
import com.bririria.amethyst.commons.ui.screen.loggedIn.geocaches.map.GeocacheMapMark
import com.bririria.amethyst.commons.ui.screen.loggedIn.geocaches.map.GeocachePeekSheet
import com.bririria.amethyst.commons.ui.screen.loggedIn.geocaches.map.geocacheMapMarks
import com.bririria.amethyst.commons.ui.screen.loggedIn.geocaches.map.geocachePin
import com.bririria.amethyst.commons.ui.screen.loggedIn.geocaches.map.rememberGeocacheListings
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip01Core.tags.geohash.GeoHash
import com.bririria.quartz.nipCCGeocaching.listing.GeocacheListingEvent

import kotlin.math.roundToInt

/**
 * The board's map lens: caches and live events as a full-bleed map drawn by the
 * desktop slippy-tile renderer. Tap a pin → a peek sheet; long-press empty space →
 * report a discovered cache.
 */
@Composable
fun DesktopGeocacheMapTab(
    feedContentState: FeedContentState,
    accountViewModel: AccountViewModel,
    nav: INav,
    tileUrl: (z: Int, x: Int, y: Int) -> String = ::osmTileUrl,
) {
    val feedState by feedContentState.feedContent.collectAsStateWithLifecycle()
    val found = rememberMyFoundCacheIds(accountViewModel)
    val listings = rememberGeocacheListings(feedState)
    val palette = rememberGeocachePalette()

    // A null value means no sheet is shown. Tapping empty map clears it, and tapping a cache pin
    // sets it.
    var peek by remember { mutableStateOf<GeocacheListingEvent?>(null) }
    // Default view: low zoom (the whole world) until the listings arrive and get framed.
    // Zoom is read through `mapState` (a Compose state) so marks are re-clustered whenever
    // the tile map changes the zoom level.
    val mapState = remember { DesktopMapState(0.0, 0.0, zoom = 3.0.roundToInt()) }
    val zoom = mapState.zoom

    // Clustering keys off the zoom level, so re-derive marks as it changes.
    val marks = remember(listings, zoom) { geocacheMapMarks(listings, zoom.toDouble()) }

    // Frame the first mark once, when the listings first arrive; a wider zoom when there are
    // many caches. Once the map is positioned, the user's panning is never overridden.
    val hasMarks = marks.isNotEmpty()
    // Keyed on a boolean, so this re-runs only when marks go between empty and non-empty, not on
    // every re-cluster. The `positioned` check keeps a later run from moving a map the user has
    // already panned.
    LaunchedEffect(hasMarks) {
        if (!mapState.positioned) {
            marks.firstOrNull()?.let { top ->
                val dense = listings.count { geocachePoint(it) != null } > 50
                // Counts listings that have a point, not marks, so clustering does not affect the
                // choice. For example, 51 placed listings frame at zoom 11, and 50 frame at zoom
                // 13.
                mapState.centerOn(top.lat, top.lon, (if (dense) 11.0 else 13.0).roundToInt())
            }
        }
    }

    // Rebuilt only when marks, found caches or palette change, so a zoom change alone rebuilds
    // markers only through new marks.
    val markers =
        remember(marks, found, palette) {
            // Tapping a cluster zooms two levels in around it, which splits it on the next
            // re-cluster. Tapping a cache opens its peek sheet.
            marks.map { m ->
                when (m) {
                    is GeocacheMapMark.Cache -> {
                        val pin = geocachePin(m.listing, found, palette)
                        val l = m.listing
                        // Cache markers are keyed by listing address, so a cache keeps the same
                        // key across zoom changes. Cluster keys come from the cluster's
                        // coordinates, so they change whenever re-clustering moves a cluster.
                        MapMarker(
                            key = l.address(),
                            lat = m.lat,
                            lon = m.lon,
                            color = pin.color,
                            glyph = pin.emoji,
                            alpha = pin.alpha,
                            onTap = { peek = l },
                        )
                    }
                    is GeocacheMapMark.Cluster ->
                        MapMarker(
                            key = "cluster:${m.lat},${m.lon}",
                            lat = m.lat,
                            lon = m.lon,
                            color = palette.live,
                            glyph = "${m.size}",
                            isCluster = true,
                            onTap = { mapState.centerOn(m.lat, m.lon, mapState.zoom + 2) },
                        )
                }
            }
        }

    Box(Modifier.fillMaxSize()) {
        DesktopTileMap(
            state = mapState,
            markers = markers,
            modifier = Modifier.fillMaxSize(),
            true,
            onMapTap = { peek = null },
            onMapLongPress = { lat, lon ->
                // Report a discovered cache at the pressed spot; 9 geohash chars ≈ ±2 m.
                nav.nav(Route.NewGeocache(GeoHash.encode(lat, lon, 9).toString()))
            },
            // The +/− controls sit top-end, clear of the peek sheet and hint at the bottom.
            controlsAlignment = Alignment.TopEnd,
            tileUrl = tileUrl,
        )

        peek?.let { l ->
            GeocachePeekSheet(
                listing = l,
                onOpen = { nav.nav(Route.GeocacheDetail(l.address().toValue())) },
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        }

        // The hint and the peek sheet both sit at BottomCenter, so the hint is shown only while no
        // sheet is open.
        if (peek == null) {
            Text(
                text = stringRes(Res.string.geocache_map_long_press),
                modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 12.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
