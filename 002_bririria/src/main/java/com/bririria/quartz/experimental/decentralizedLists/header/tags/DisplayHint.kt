package com.bririria.quartz.experimental.decentralizedLists.header.tags

import androidx.compose.runtime.Immutable

/**
 * A header's hint on how items are shown: the display [role] (e.g. `title`, `summary`, `image`)
 * and the item [field] that fills it, or null when the hint names no field.
 */
@Immutable
data class DisplayHint(
    val role: String,
    val field: String?,
)
