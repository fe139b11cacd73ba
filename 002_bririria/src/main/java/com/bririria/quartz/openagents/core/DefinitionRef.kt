/*
 * Serializable reference pairing a required id and artifact with an optional event reference that
 * defaults to null.
 */
package com.bririria.quartz.openagents.core

import androidx.compose.runtime.Immutable
import kotlinx.serialization.Serializable

@Serializable
@Immutable
data class DefinitionRef(
    val id: String,
    val artifact: ArtifactRef,
    val event: EventRef? = null,
)
