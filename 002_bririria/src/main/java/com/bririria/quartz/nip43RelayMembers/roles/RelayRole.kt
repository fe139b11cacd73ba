/*
 * Holds one relay role; every field except id is optional.
 */
package com.bririria.quartz.nip43RelayMembers.roles

import androidx.compose.runtime.Immutable

/**
 * A role a relay gives its members: its [id], a display [label], its place in role lists
 * ([order], lower first) and a [color] given as a hue in degrees.
 */
@Immutable
data class RelayRole(
    val id: String,
    val label: String? = null,
    val order: Int? = null,
    val color: Int? = null,
) {
    /**
     * color is not checked when a RelayRole is built; isValidHue is a separate test. For example,
     * 0 and 359 pass, while 360 and -1 fail.
     */
    companion object {
        /** A hue is a whole degree on the colour wheel, 0 to 359. */
        fun isValidHue(hue: Int): Boolean = hue in 0..359
    }
}
