/*
 * Invoking it only places a confirmation dialog in the shared dialog state; the deletion happens
 * later, when that dialog's callback runs, and removes the list at the entry's address from its
 * parent folder.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.drss

import androidx.compose.runtime.MutableState
import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.model.drss.DrssState
import com.bririria.amethyst.commons.model.drss.DrssTreeEntry
import com.bririria.amethyst.commons.viewmodels.AccountViewModel

/** Shows a delete confirmation that, once accepted, deletes the entry's list from its folder. */
internal class DrssConfirmDeleteAction(
    private val accountViewModel: AccountViewModel,
    private val drss: DrssState,
    private val entry: DrssTreeEntry,
    private val account: Account,
    private val dialogDelegate: MutableState<DrssListsDialog?>,
) : () -> Unit {
    override fun invoke() {
        // Whoever observes dialogDelegate shows the dialog, and setting it replaces any dialog
        // already held there.
        dialogDelegate.value =
            DrssListsDialog.ConfirmDelete {
                accountViewModel.launchSigner { drss.deleteList(entry.address, entry.parent, account) }
            }
    }
}
