package com.bririria.amethyst.commons.decentralizedLists

import androidx.compose.runtime.Immutable

// Everything one item needs to render itself.
@Immutable
data class DListItemView(
    val defined: Boolean,
    val title: String?,
    val summary: String?,
    val image: String?,
    val imageShape: DListImageShape = DListImageShape.ROUND,
    // Link target of the item, if any.
    val link: DListLink?,
    // Audio or video the item points at, if any.
    val media: DListMedia? = null,
    // Geo location of the item, if any.
    val location: DListLocation? = null,
    val facts: List<DListFact>,
    // Fields meant for the extended section.
    val moreFields: List<DListFact> = emptyList(),
    // Fields whose declaration is not in force.
    val undeclared: List<DListFact> = emptyList(),
    val missing: List<String>,
    // Names of the fields this view consumed.
    val usedFields: Set<String> = emptySet(),
)
