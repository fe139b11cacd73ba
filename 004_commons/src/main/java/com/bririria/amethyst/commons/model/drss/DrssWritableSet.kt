package com.bririria.amethyst.commons.model.drss

import com.bririria.amethyst.commons.model.AddressableNote

/**
 * A writable DRSS feed set, with the folder it lives under, or null when it has none.
 */
data class DrssWritableSet(
    val note: AddressableNote,
    val folder: AddressableNote?,
)
