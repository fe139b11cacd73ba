package com.bririria.amethyst.commons.model.drss

import com.bririria.quartz.nip01Core.core.Address

/**
 * One node in a walked DRSS tree — the address with its walk context
 * (the parent it was reached from, null for the root, and its depth).
 */
data class DrssTreeEntry(
    val address: Address,
    val parent: Address?,
    val depth: Int,
)
