package com.bririria.amethyst.commons.decentralizedLists

import androidx.compose.runtime.Immutable
import kotlin.ranges.coerceIn

// A geo location: a geohash with its latitude/longitude, rendered through
// OpenStreetMap URLs.
@Immutable
data class DListLocation(
    val geohash: String,
    val lat: Double,
    val lon: Double,
) {
    // A geohash of six or more characters resolves to a small rectangle
    // — a spot, not a region.
    val isSpot: Boolean get() = geohash.length >= 6

    // The map URL. The zoom level grows with the geohash length (clamped to
    // 3..18): a short geohash is a wide frame, a long one a close one.
    // A marker only makes sense for a spot.
    fun osmUrl(): String {
        // A 5-character geohash gives zoom 13; 8 characters give 19, clamped to 18.
        val zoom = (2 * geohash.length + 3).coerceIn(3, 18)
        val la = lat.degreesText()
        val lo = lon.degreesText()
        // The marker goes in the query string, the map view in the fragment.
        val marker = if (isSpot) "?mlat=$la&mlon=$lo" else ""
        return "https://www.openstreetmap.org/$marker#map=$zoom/$la/$lo"
    }
}
