package com.bririria.amethyst.commons.ui.screen.loggedIn.drss

import androidx.compose.runtime.State
import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.model.drss.DrssState
import com.bririria.amethyst.commons.model.drss.DrssTreeEntry
import com.bririria.quartz.nip01Core.core.Address

/** Reads from the entry's list and writes to the chosen list, falling back to the entry's own. */
suspend fun setReadWriteListsSigned(
    state: DrssState,
    entry: DrssTreeEntry,
    account: Account,
    writeDelegate: State<Address?>,
) = state.setReadWriteLists(
    entry.address,
    writeDelegate.value ?: entry.address,
    account,
)
