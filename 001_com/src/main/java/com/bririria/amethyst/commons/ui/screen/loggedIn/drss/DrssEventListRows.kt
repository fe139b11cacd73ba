/*
 * Adds toggle rows to a lazy list, one for each of the account's event lists, and each row shows
 * whether an article's event is in that list. The check is worked out from the list's current
 * event by looking for the article's event id among the list's item ids. A tap runs the
 * add-or-remove through the account's signer on a background coroutine, and the view model reports
 * any errors.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.drss

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.lifecycle.viewModelScope
import com.bririria.amethyst.commons.model.AddressableNote
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.drss.eventList.DrssEventListEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * One toggle row per event list (kind 30102) of the account: checked when the list holds
 * [articleNote]'s event; a tap adds it or takes it out. [showLabels] names each list's folder.
 */
fun LazyListScope.drssEventListRows(
    lists: List<AddressableNote>,
    articleNote: AddressableNote,
    accountViewModel: AccountViewModel,
    showLabels: Boolean,
) {
    // The key is the list's address value with an "e" prefix, so each row keeps its identity and
    // state when the lists reorder.
    items(lists, key = { "e" + it.address.toValue() }) { list ->
        val drss = accountViewModel.account.drss
        DrssToggleRow(
            note = list,
            folder = if (showLabels) drss.parentFolderOf(list.address) else null,
            isInList = { event -> articleNote.event?.id?.let { (event as? DrssEventListEvent)?.itemIds()?.contains(it) } == true },
            onToggle = {
                accountViewModel.viewModelScope.launch(Dispatchers.IO) {
                    // This runs in the view model's scope on the IO dispatcher, so it outlives the
                    // row; anything the signer raises is handed to reportSignerErrors.
                    accountViewModel.reportSignerErrors { drss.toggleInEventList(list, articleNote, accountViewModel.account) }
                }
            },
            accountViewModel = accountViewModel,
        )
    }
}
