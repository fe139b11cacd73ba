package com.bririria.quartz.experimental.decentralizedLists.taggings

import androidx.compose.runtime.Immutable
import com.bririria.quartz.experimental.decentralizedLists.taggings.tags.CurationMethod
import kotlinx.serialization.Serializable

/**
 * Minimal projection of the user's pin on a tag.
 *
 * @property tagEventId the tag event id this pin references
 * @property curationMethod the curation method of the pin, or null
 */
@Serializable
@Immutable
data class TagPinningInfo(
    val tagEventId: String? = null,
    val curationMethod: CurationMethod? = null,
)
