package com.bririria.quartz.concord.cord02Community

import kotlinx.serialization.Serializable

/**
 * One community in the user's list: its [id], the [root] secret (hex) every member holds and its
 * [rootEpoch], the owner whose control events count ([controlPk]), its [relays] and [name], and the
 * private-channel keys this member holds ([channelKeys]: channel id to keys by epoch, hex).
 */
@Serializable
data class ConcordCommunityListEntry(
    val id: String,
    val root: String,
    val rootEpoch: Int = 0,
    val controlPk: String,
    val relays: List<String> = emptyList(),
    val name: String = "",
    val channelKeys: Map<String, List<String>> = emptyMap(),
)
