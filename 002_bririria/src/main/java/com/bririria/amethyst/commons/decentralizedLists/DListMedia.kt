package com.bririria.amethyst.commons.decentralizedLists

import androidx.compose.runtime.Immutable

// A media target: a URL the item points at, together with its kind.
@Immutable
data class DListMedia(
    val url: String,
    val kind: DListMediaKind,
)
