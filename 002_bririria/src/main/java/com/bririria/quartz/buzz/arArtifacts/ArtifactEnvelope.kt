/*
 * Holds one artifact's id, home, type, operation and optional prev and root as an immutable value.
 */
package com.bririria.quartz.buzz.arArtifacts

import androidx.compose.runtime.Immutable
import com.bririria.quartz.buzz.arArtifacts.tags.ArtifactOp

/**
 * Data-class equality and hashing compare all six fields, including the nullable prev and root.
 */
@Immutable
data class ArtifactEnvelope(
    val id: String,
    val home: String,
    val type: String,
    val op: ArtifactOp,
    val prev: String?,
    val root: String?,
)
