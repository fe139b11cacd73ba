package com.bririria.amethyst.commons.ui.screen.loggedIn.calendars.create

import com.bririria.amethyst.commons.calendars.create.NewCalendarCollectionViewModel
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.viewmodels.BaseAccountViewModel

/**
 * Publishes the calendar collection of [NewCalendarCollectionViewModel] under signer error
 * reporting. Pops back when `publish()` returns true.
 */
class NewCalendarCollectionLaunchSigner(
    private val accountViewModel: BaseAccountViewModel,
    private val viewModel: NewCalendarCollectionViewModel,
    private val nav: INav,
) {
    suspend operator fun invoke() =
        accountViewModel.reportSignerErrors {
            // popBack is skipped when publish returns false, so the screen stays open; both calls
            // run inside the signer error reporting block.
            if (viewModel.publish()) nav.popBack()
        }
}
