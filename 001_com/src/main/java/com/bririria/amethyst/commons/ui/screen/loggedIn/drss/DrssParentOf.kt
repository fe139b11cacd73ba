package com.bririria.amethyst.commons.ui.screen.loggedIn.drss

import com.bririria.amethyst.commons.model.drss.DrssTreeEntry
import com.bririria.quartz.nip01Core.core.Address

/**
 * Resolves a node's parent, or null when the address is not among the entries.
 */
internal fun parentOf(entries: List<DrssTreeEntry>): (Address) -> Address? =
    { address ->
        entries.firstOrNull { it.address == address }?.parent
    }
