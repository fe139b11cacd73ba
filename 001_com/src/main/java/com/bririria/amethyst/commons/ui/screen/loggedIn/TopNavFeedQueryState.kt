package com.bririria.amethyst.commons.ui.screen.loggedIn

import com.bririria.amethyst.commons.model.topNavFeeds.IFeedTopNavFilter
import com.bririria.amethyst.commons.relayClient.articles.TopNavFeedQueryState
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip01Core.core.Address
import kotlinx.coroutines.flow.StateFlow

/** The subscription key of a top-nav feed of the logged-in account: the list it shows and that list's live filter. */
fun topNavFeedQueryState(
    accountViewModel: AccountViewModel,
    list: StateFlow<Address?>,
    filter: StateFlow<IFeedTopNavFilter?>,
) = TopNavFeedQueryState(accountViewModel.account, list, filter)
