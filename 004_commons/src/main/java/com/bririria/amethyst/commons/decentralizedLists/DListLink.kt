package com.bririria.amethyst.commons.decentralizedLists

/** The link field a definition opens, with its host resolved for the label. */
data class DListLink(
    val label: String,
    val href: String,
    val host: String,
)
