package com.bririria.amethyst.commons.rendering.unknown

import com.bririria.quartz.nip01Core.core.Address

/** Compact summary of one `a` tag — addressable-event pointer. */
data class DigestAddressRef(
    val address: Address,
    val relay: String?,
    val marker: String?,
)
