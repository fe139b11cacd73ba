package com.bririria.quartz.concord.cord02Community

import com.bririria.quartz.concord.cord04Roles.ChannelEntity
import kotlinx.serialization.Serializable

/** One channel of a community's state: its [definition] and the epoch of its current key. */
@Serializable
data class ConcordChannel(
    val definition: ChannelEntity,
    val keyEpoch: Int = 0,
)
