package com.bririria.amethyst.commons.model.drss

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.Address

/**
 * A node in the reachable DRSS subtree. [parent] is the edge we walked in on (null at the root).
 */
@Immutable
data class DrssTreeEntry(
    val address: Address,
    val parent: Address?,
    val depth: Int,
)
