package com.bririria.amethyst.commons.decentralizedLists

import androidx.compose.runtime.Immutable

/** One displayed fact of an entry: its field, optional label, formatted value and optional link. */
@Immutable
data class DListFact(
    val field: String,
    val label: String?,
    val value: String,
    val extra: Int,
    val href: String?,
)
