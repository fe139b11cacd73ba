/*
 * Resolves the chat channel for a geohash: the cached channel and the geohash go to a state
 * producer whose block gets or creates the channel, and content renders only once a channel is
 * present.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.geohashChat

import androidx.compose.runtime.Composable
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.amethyst.commons.model.geohashChat.GeohashChatChannel
import com.bririria.amethyst.commons.ui.note.produceStateIfNotNull

@Composable
fun LoadGeohashChannel(
    geohash: String,
    content: @Composable (GeohashChatChannel) -> Unit,
) {
    produceStateIfNotNull(LocalCache.getGeohashChannelIfExists(geohash), geohash) {
        value = LocalCache.getOrCreateGeohashChannel(geohash)
    }.value?.let { channel ->
        content(channel)
    }
}
