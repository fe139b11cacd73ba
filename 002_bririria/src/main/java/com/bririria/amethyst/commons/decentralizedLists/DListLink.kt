package com.bririria.amethyst.commons.decentralizedLists

import androidx.compose.runtime.Immutable

// A followable link: its label, target URL and host.
@Immutable
data class DListLink(
    val label: String,
    val href: String,
    val host: String,
)
