package com.bririria.amethyst.commons.model.drss

import androidx.compose.runtime.Immutable
import com.bririria.amethyst.commons.model.AddressableNote

/**
 * A writable set, optionally nested under [folder] (null for top-level ones).
 */
@Immutable
data class DrssWritableSet(
    val note: AddressableNote,
    val folder: AddressableNote?,
)
