/*
 * Builds a callback that opens the picture dialog for an entry. It looks up the entry's event,
 * reads its current image from the tags, and stores a Picture dialog in dialogDelegate whose
 * selection handler is DrssPictureSelected.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.drss

import androidx.compose.runtime.MutableState
import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.model.drss.DrssState
import com.bririria.amethyst.commons.model.drss.DrssTree
import com.bririria.amethyst.commons.model.drss.DrssTreeEntry
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.drss.DrssListPicture

/**
 * If the event or its image is missing, the dialog starts with an empty string. The lookup runs on
 * each invocation, not when the lambda is built.
 */
internal fun DrssPictureDialogAction(
    drss: DrssState,
    entry: DrssTreeEntry,
    account: Account,
    accountViewModel: AccountViewModel,
    dialogDelegate: MutableState<DrssListsDialog?>,
): () -> Unit =
    {
        val event = DrssTree.eventOf(entry.address)
        val current = event?.let { DrssListPicture.image(it.tags) } ?: ""
        dialogDelegate.value = DrssListsDialog.Picture(current, DrssPictureSelected(drss, entry, account, accountViewModel))
    }
