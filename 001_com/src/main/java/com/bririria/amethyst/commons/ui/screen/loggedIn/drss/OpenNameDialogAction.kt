/*
 * Zero-argument callback that shows a rename dialog for a tree entry by writing a Name dialog into
 * the shared dialog state. When that dialog hands back a title, the entry is retitled on an IO
 * coroutine in the view model's scope, inside reportSignerErrors.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.drss

import androidx.compose.runtime.MutableState
import androidx.lifecycle.viewModelScope

import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.model.drss.DrssState
import com.bririria.amethyst.commons.model.drss.DrssTree
import com.bririria.amethyst.commons.model.drss.DrssTreeEntry
import com.bririria.amethyst.commons.viewmodels.AccountViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private class OpenNameDialogAction(
    private val entry: DrssTreeEntry,
    private val accountViewModel: AccountViewModel,
    private val drss: DrssState,
    private val account: Account,
    private val dialog: MutableState<DrssListsDialog>,
) : () -> Unit {
    override fun invoke() {
        // A missing event or title gives an empty string, so the dialog opens blank instead of
        // failing.
        val current = DrssTree.titleOf(DrssTree.eventOf(entry.address)).orEmpty()
        dialog.value = DrssListsDialog.Name(current) { title ->
            accountViewModel.viewModelScope.launch(Dispatchers.IO) {
                accountViewModel.reportSignerErrors {
                    drss.retitle(entry.address, title, account)
                }
            }
        }
    }
}
