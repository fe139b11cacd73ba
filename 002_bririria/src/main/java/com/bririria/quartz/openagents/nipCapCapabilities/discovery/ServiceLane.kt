package com.bririria.quartz.openagents.nipCapCapabilities.discovery

import androidx.compose.runtime.Immutable
import kotlinx.serialization.Serializable

/** One way into a service: a worker reached over [transport] on its [relays]. */
@Serializable
@Immutable
data class ServiceLane(
    val transport: String? = null,
    val worker: String? = null,
    val relays: List<String>? = null,
)

/** A public entry point of a service, reached over [transport] at [endpoint]. */
@Serializable
@Immutable
data class ServiceDoor(
    val transport: String? = null,
    val endpoint: String? = null,
)
