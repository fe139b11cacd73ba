package com.bririria.amethyst.commons.ui.screen.loggedIn.calendars

import com.bririria.amethyst.commons.feeds.FilterByListParams
import com.bririria.amethyst.commons.model.LiveHiddenUsers
import com.bririria.amethyst.commons.model.topNavFeeds.IFeedTopNavFilter

/**
 * Builds [FilterByListParams] from the latest followed-list + hidden users for the
 * follows-going combine.
 */
internal class FollowsGoingFilterParams {
    /**
     * The Unit parameter is only the trigger; the result depends solely on list and hidden users.
     */
    suspend operator fun invoke(
        u: Unit,
        list: IFeedTopNavFilter,
        hidden: LiveHiddenUsers,
    ): FilterByListParams = FilterByListParams.create(list, hidden)
}
