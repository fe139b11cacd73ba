/*
 * Identifies a person by public key, with an optional role.
 */
package com.bririria.amethyst.commons.rendering.unknown

import androidx.compose.runtime.Immutable

@Immutable
data class DigestPerson(
    val pubKey: String,
    val role: String?,
)
