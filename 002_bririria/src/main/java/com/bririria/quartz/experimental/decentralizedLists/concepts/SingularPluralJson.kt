/*
 * Serializable, immutable pair of optional singular and plural strings; a field missing at
 * deserialization defaults to null.
 */
package com.bririria.quartz.experimental.decentralizedLists.concepts

import androidx.compose.runtime.Immutable
import kotlinx.serialization.Serializable

@Serializable
@Immutable
data class SingularPluralJson(
    val singular: String? = null,
    val plural: String? = null,
)
