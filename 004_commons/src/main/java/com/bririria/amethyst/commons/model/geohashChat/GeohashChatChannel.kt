/*
 * A chat channel for one geohash cell, shown as "#" followed by the geohash, with no picture, and
 * routed to Route.GeohashChat for that cell.
 */
package com.bririria.amethyst.commons.model.geohashChat

import androidx.compose.runtime.Stable
import com.bririria.amethyst.commons.model.Channel
import com.bririria.amethyst.commons.model.navigation.Route

/** The chat of the geohash cell [geohash]: the messages posted in it that this device heard. */
@Stable
class GeohashChatChannel(
    val geohash: String,
) : Channel() {
    override fun toBestDisplayName(): String = "#$geohash"

    override fun profilePicture(): String? = null

    override fun route(): Route = Route.GeohashChat(geohash)
}
