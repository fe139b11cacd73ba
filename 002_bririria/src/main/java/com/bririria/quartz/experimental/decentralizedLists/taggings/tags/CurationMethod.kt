/*
 * Records whether a pin was placed by hand or by an assistant. The type is serializable, so by
 * default its constant names are what gets written.
 */
package com.bririria.quartz.experimental.decentralizedLists.taggings.tags

import kotlinx.serialization.Serializable

/** Who placed a pin on a tag: the user by hand, or an assistant on the user's behalf. */
@Serializable
enum class CurationMethod {
    MANUAL,
    ASSISTANT,
}
