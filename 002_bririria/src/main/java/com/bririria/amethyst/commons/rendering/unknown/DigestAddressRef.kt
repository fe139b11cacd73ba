/*
 * Pairs an Address with an optional relay and marker, both nullable.
 */
package com.bririria.amethyst.commons.rendering.unknown

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.Address

@Immutable
data class DigestAddressRef(
    val address: Address,
    val relay: String?,
    val marker: String?,
)
