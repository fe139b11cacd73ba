package com.bririria.amethyst.commons.ui.screen.loggedIn.geocaches.map

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import com.bririria.quartz.nipCCGeocaching.listing.GeocacheListingEvent

/** How a listing's pin looks: its [color] by state, the [emoji] of its type, and [alpha] (faded when closed). */
@Immutable
data class GeocachePin(
    val color: Color,
    val emoji: String,
    val alpha: Float,
)

/** One thing the geocache map draws at [lat], [lon]: a single cache, or a cluster of [Cluster.size] of them. */
sealed interface GeocacheMapMark {
    val lat: Double
    val lon: Double

    data class Cache(
        val listing: GeocacheListingEvent,
        override val lat: Double,
        override val lon: Double,
    ) : GeocacheMapMark

    data class Cluster(
        val size: Int,
        override val lat: Double,
        override val lon: Double,
    ) : GeocacheMapMark
}
