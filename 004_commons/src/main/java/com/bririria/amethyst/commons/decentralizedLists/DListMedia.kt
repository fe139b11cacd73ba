package com.bririria.amethyst.commons.decentralizedLists

/** A media field resolved to its URL together with the player it needs. */
data class DListMedia(val url: String, val kind: DListMediaKind)
