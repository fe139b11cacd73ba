package com.bririria.amethyst.commons.model.marmotGroups

/** The group picture of a Marmot group's data extension: the [hash] of its encrypted blob on Blossom, its [key] and [nonce]. */
class MarmotGroupImage(
    val hash: String,
    val key: ByteArray,
    val nonce: ByteArray,
)
