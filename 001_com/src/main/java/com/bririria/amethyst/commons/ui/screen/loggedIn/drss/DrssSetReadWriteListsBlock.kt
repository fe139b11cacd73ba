package com.bririria.amethyst.commons.ui.screen.loggedIn.drss

import androidx.compose.runtime.State
import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.model.drss.DrssState
import com.bririria.quartz.nip01Core.core.Address

/**
 * Sets the read/write lists. With no write list chosen, the picked list is used for both.
 */
internal suspend fun setReadWriteListsBlock(
    state: DrssState,
    picked: Address,
    account: Account,
    writeDelegate: State<Address?>,
) {
    // Only a null write value falls back to picked. An explicit write list is kept even when it
    // differs from the read list.
    val write = writeDelegate.value ?: picked
    state.setReadWriteLists(read = picked, write = write, account)
}
