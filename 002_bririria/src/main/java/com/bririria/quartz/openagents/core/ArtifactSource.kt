/*
 * Serializable record of an artifact's origin; URL and event are both optional, defaulting to
 * null.
 */
package com.bririria.quartz.openagents.core

import androidx.compose.runtime.Immutable
import kotlinx.serialization.Serializable

@Serializable
@Immutable
data class ArtifactSource(
    val url: String? = null,
    val event: EventRef? = null,
)
