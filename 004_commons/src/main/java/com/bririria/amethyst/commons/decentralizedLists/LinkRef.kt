package com.bririria.amethyst.commons.decentralizedLists

/** A parsed `ref` target: an event `a`-tag. */
internal data class LinkRef(
    val templateId: String,
    val relay: String?,
    val bindings: List<Pair<String, String>>,
)
