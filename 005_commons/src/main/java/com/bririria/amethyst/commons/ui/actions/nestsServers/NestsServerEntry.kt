package com.bririria.amethyst.commons.ui.actions.nestsServers

/** One curated/saved nests server shown in the list. */
data class NestsServerEntry(
    val name: String,
    val relay: String,
    val auth: String,
)
