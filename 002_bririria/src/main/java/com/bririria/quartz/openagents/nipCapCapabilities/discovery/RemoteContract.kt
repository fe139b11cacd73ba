/*
 * Serializable immutable value with four optional fields, each null by default, so any subset may
 * be absent.
 */
package com.bririria.quartz.openagents.nipCapCapabilities.discovery

import androidx.compose.runtime.Immutable
import com.bririria.quartz.openagents.core.ArtifactRef
import kotlinx.serialization.Serializable

/**
 * The null defaults let kotlinx.serialization decode input that omits any field.
 */
@Immutable
@Serializable
data class RemoteContract(
    val worker: String? = null,
    val relays: List<String>? = null,
    val endpoint: String? = null,
    val identity: ArtifactRef? = null,
)
