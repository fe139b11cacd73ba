/*
 * Serializable, immutable record of effect lists and flags; every field defaults to empty or
 * false, so a field missing when decoding means no effect.
 */
package com.bririria.quartz.openagents.nipCapCapabilities.discovery

import androidx.compose.runtime.Immutable
import kotlinx.serialization.Serializable

@Serializable
@Immutable
data class CapabilityEffects(
    val reads: List<String> = emptyList(),
    val writes: List<String> = emptyList(),
    val network: List<String> = emptyList(),
    val process: Boolean = false,
    val delegates: Boolean = false,
    val spend: Boolean = false,
)
