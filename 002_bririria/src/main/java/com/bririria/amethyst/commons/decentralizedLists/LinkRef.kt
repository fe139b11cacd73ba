package com.bririria.amethyst.commons.decentralizedLists

import androidx.compose.runtime.Immutable

// A reference to a template, with an optional relay and its bindings.
@Immutable
data class LinkRef(
    val templateId: String,
    val relay: String?,
    val bindings: List<Pair<String, String>>,
)
