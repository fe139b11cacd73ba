/*
 * Both checks must pass for the event's pubKey. For example, an author in the list whom the user
 * hides is dropped.
 */
package com.bririria.amethyst.commons.feeds

import com.bririria.amethyst.commons.model.LiveHiddenUsers
import com.bririria.amethyst.commons.model.topNavFeeds.IFeedTopNavFilter
import com.bririria.quartz.nip01Core.core.Event

/** What a feed filtered by a list keeps: events by the [list]'s authors that the user does not hide. */
class FilterByListParams(
    val list: IFeedTopNavFilter,
    val hiddenUsers: LiveHiddenUsers,
) {
    fun match(event: Event): Boolean = list.matchAuthor(event.pubKey) && !hiddenUsers.isUserHidden(event.pubKey)

    companion object {
        // Only forwards to the constructor.
        fun create(
            list: IFeedTopNavFilter,
            hiddenUsers: LiveHiddenUsers,
        ) = FilterByListParams(list, hiddenUsers)
    }
}
