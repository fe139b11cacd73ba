/*
 * Tests the geocache map rules. geocacheMapMarks turns listings into single pins or clusters by
 * cell, according to zoom. geocachePin colors a pin from the found set and the listing's tags.
 * GeoHash encodes and decodes places, and DesktopMapState turns an offset from the map center into
 * a place. Listings are built straight from tag arrays, so only their tags matter.
 */
package com.bririria.amethyst.commons.geocaches

import androidx.compose.ui.graphics.Color
import com.bririria.amethyst.commons.ui.note.GeocachePalette
import com.bririria.amethyst.commons.ui.screen.loggedIn.geocaches.map.GeocacheMapMark
import com.bririria.amethyst.commons.ui.screen.loggedIn.geocaches.map.geocacheMapMarks
import com.bririria.amethyst.commons.ui.screen.loggedIn.geocaches.map.geocachePin
import com.bririria.amethyst.desktop.ui.map.DesktopMapState
import com.bririria.quartz.nip01Core.tags.geohash.GeoHash
import com.bririria.quartz.nipCCGeocaching.listing.GeocacheListingEvent
import kotlin.math.abs
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class GeocacheMapRulesTest {
    /**
     * This key is the listing owner and also the value of the F tag in the won case.
     */
    private val owner = "a".repeat(64)
    private val palette = GeocachePalette(live = Color.Blue, proven = Color.Green, prize = Color.Yellow, over = Color.Gray)

    /**
     * Builds a listing with a d tag and a 9-character geohash, and appends the extra tags as
     * given.
     */
    private fun listing(
        d: String,
        lat: Double,
        lon: Double,
        vararg extra: Array<String>,
    ) = GeocacheListingEvent("0".repeat(64), owner, 0, arrayOf(arrayOf("d", d), arrayOf("g", GeoHash.encode(lat, lon, 9))) + extra, "", "0".repeat(128))

    @Test
    fun fiftyCachesKeepOnePinEachAndMoreAreClusteredByCell() {
        // The fifty caches are half a degree of latitude apart, so at zoom 11 each one keeps its
        // own pin.
        val fifty = (0 until 50).map { listing("c$it", 10.0 + it * 0.5, 20.0) }
        assertTrue(geocacheMapMarks(fifty, 11.0).all { it is GeocacheMapMark.Cache })
        // 50 caches close together and one far away: at zoom 3 the close ones share one cluster.
        val close = (0 until 50).map { listing("n$it", 48.0 + it * 0.001, 2.0) } + listing("far", -30.0, 150.0)
        val marks = geocacheMapMarks(close, 3.0)
        // At zoom 3 all fifty close caches fall into one cluster of size 50, and the far cache
        // stays a single pin.
        assertEquals(listOf(50), marks.filterIsInstance<GeocacheMapMark.Cluster>().map { it.size })
        assertEquals(listOf("far"), marks.filterIsInstance<GeocacheMapMark.Cache>().map { it.listing.dTag() })
        // Zoomed far in, the same caches fall into cells of their own.
        assertEquals(51, geocacheMapMarks(close, 19.0).size)
        // A listing without a place is left off the map.
        val placeless = GeocacheListingEvent("0".repeat(64), owner, 0, arrayOf(arrayOf("d", "x")), "", "0".repeat(128))
        // Without a g tag the listing has no place, so it gives no mark at all.
        assertEquals(emptyList(), geocacheMapMarks(listOf(placeless), 3.0))
    }

    @Test
    fun aPinShowsWhetherTheCacheIsFoundAPrizeOrClosed() {
        val plain = listing("p", 1.0, 1.0)
        assertEquals(palette.live, geocachePin(plain, emptySet(), palette).color)
        // The found set holds address values, so this plain listing in it turns proven.
        assertEquals(palette.proven, geocachePin(plain, setOf(plain.address().toValue()), palette).color)
        val prize = listing("f", 1.0, 1.0, arrayOf("n", "ftf"))
        // An unfound listing with an n tag of "ftf" shows the prize color.
        assertEquals(palette.prize, geocachePin(prize, emptySet(), palette).color)
        val won = listing("w", 1.0, 1.0, arrayOf("n", "ftf"), arrayOf("F", owner))
        val archived = listing("a", 1.0, 1.0, arrayOf("n", "archived"))
        listOf(won, archived).forEach {
            // Both listings are in the found set, yet their closed state wins: the pin is over and
            // drawn at alpha 0.45.
            val pin = geocachePin(it, setOf(it.address().toValue()), palette)
            assertEquals(palette.over, pin.color)
            assertEquals(0.45f, pin.alpha)
        }
    }

    @Test
    fun geohashesDecodeToTheirPlaceAndTheMapFindsThePressedPlace() {
        // A 9-character geohash decodes to within 0.0001 degrees of the encoded place.
        val (lat, lon) = GeoHash.decode(GeoHash.encode(-33.8568, 151.2153, 9))!!
        assertTrue(abs(lat + 33.8568) < 0.0001 && abs(lon - 151.2153) < 0.0001)
        // decode returns null for input it rejects, as it does here.
        assertNull(GeoHash.decode("u09a"))
        val map = DesktopMapState(0.0, 0.0, 3)
        // At zoom 3, horizontal offsets of plus and minus 0.5 from a center at 0,0 give longitudes
        // of plus and minus 22.5.
        val (east, west) = map.pointAt(0.5, 0.0) to map.pointAt(-0.5, 0.0)
        assertEquals(22.5, east.second, 1e-9)
        assertEquals(-22.5, west.second, 1e-9)
        // A negative vertical offset gives a positive latitude, so north is up.
        assertTrue(map.pointAt(0.0, -1.0).first > 0)
    }
}
