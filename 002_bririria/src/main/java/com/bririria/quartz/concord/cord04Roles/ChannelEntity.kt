package com.bririria.quartz.concord.cord04Roles

import kotlinx.serialization.Serializable

/**
 * How a community defines one channel: its [name], whether it is [private] (readable only with a
 * key the owner hands out, not with one derived from the community's root), and the role that
 * holds access to a private channel ([accessRole]).
 */
@Serializable
data class ChannelEntity(
    val name: String,
    val private: Boolean = false,
    val accessRole: String? = null,
)
