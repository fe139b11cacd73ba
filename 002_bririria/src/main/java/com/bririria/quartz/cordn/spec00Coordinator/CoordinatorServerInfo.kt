package com.bririria.quartz.cordn.spec00Coordinator

import kotlinx.serialization.Serializable

/** What a coordinator says about itself. */
@Serializable
data class CoordinatorServerInfo(
    val name: String,
    val description: String = "",
    val software: String = "",
    val maxMessageBytes: Int = 0,
)
