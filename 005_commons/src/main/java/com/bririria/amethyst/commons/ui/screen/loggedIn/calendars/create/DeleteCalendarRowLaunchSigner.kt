package com.bririria.amethyst.commons.ui.screen.loggedIn.calendars.create

import com.bririria.amethyst.commons.calendars.create.NewCalendarCollectionViewModel
import com.bririria.amethyst.commons.viewmodels.BaseAccountViewModel

/**
 * Deletes the loaded calendar under signer error reporting and calls [onDeleted]
 * when the deletion succeeded.
 */
class DeleteCalendarRowLaunchSigner(
    private val accountViewModel: BaseAccountViewModel,
    private val viewModel: NewCalendarCollectionViewModel,
    private val onDeleted: () -> Unit,
) {
    suspend operator fun invoke() =
        accountViewModel.reportSignerErrors {
            // onDeleted runs only when deleteLoaded returns true, so a false result triggers no
            // callback.
            if (viewModel.deleteLoaded()) onDeleted()
        }
}
