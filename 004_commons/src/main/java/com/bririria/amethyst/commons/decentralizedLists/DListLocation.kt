package com.bririria.amethyst.commons.decentralizedLists

/**
 * A geohashed field resolved to a map position, opened in OpenStreetMap. The zoom
 * mirrors what the geohash says about where the event is: a six-or-longer hash is a
 * spot (a pin), a shorter one an area to frame.
 */
data class DListLocation(val geohash: String, val lat: Double, val lon: Double) {
    /** True when the geohash is precise enough to point at a single spot, not an area. */
    val isSpot: Boolean get() = geohash.length >= 6

    /** The OpenStreetMap page centred on this position: a pin marks the spot, and the
     *  fragment frames the surrounding area at a zoom the geohash's precision implies. */
    fun osmUrl(): String {
        // Each geohash character adds two zoom levels: a 6-character spot gives 15, while 8
        // characters gives 19, clamped to 18 here.
        val zoom = (2 * geohash.length + 3).coerceIn(3, 18)
        val la = degreesText(lat)
        val lo = degreesText(lon)
        // Area geohashes get no pin, only a framed map.
        val marker = if (isSpot) "?mlat=$la&mlon=$lo" else ""
        return "https://www.openstreetmap.org/$marker#map=$zoom/$la/$lo"
    }
}
