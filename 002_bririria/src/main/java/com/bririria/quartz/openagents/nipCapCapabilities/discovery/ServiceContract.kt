/*
 * Serializable, immutable contract holding optional lane and door lists plus free-form JSON limits
 * and versions.
 */
package com.bririria.quartz.openagents.nipCapCapabilities.discovery

import androidx.compose.runtime.Immutable
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Null defaults let decoding succeed when any of these keys is absent.
 */
@Serializable
@Immutable
data class ServiceContract(
    val lanes: List<ServiceLane>? = null,
    val doors: List<ServiceDoor>? = null,
    val limits: JsonObject? = null,
    val versions: JsonObject? = null,
)
