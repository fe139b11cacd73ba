package com.bririria.amethyst.commons.ui.screen.loggedIn.buzz

import com.bririria.amethyst.commons.buzz.AgentWorkBoardViewModel
import com.bririria.amethyst.commons.model.buzz.AgentWorkItem

/**
 * Upvotes a work item on behalf of its requester through the view model.
 */
internal class UpvoteAction(
    private val viewModel: AgentWorkBoardViewModel,
    private val item: AgentWorkItem,
) : () -> Unit {
    override fun invoke() {
        // Uses the item captured at construction, so it always sends that item's id and requester.
        viewModel.upvote(item.id, item.requester)
    }
}
