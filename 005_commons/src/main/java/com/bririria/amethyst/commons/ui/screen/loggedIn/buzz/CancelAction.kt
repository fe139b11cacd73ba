/*
 * Binds one work item to the view model's cancel call, giving a reusable callback with no
 * arguments.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.buzz

import com.bririria.amethyst.commons.buzz.AgentWorkBoardViewModel
import com.bririria.amethyst.commons.model.buzz.AgentWorkItem

/**
 * Cancels a work item through the view model.
 */
internal class CancelAction(
    private val viewModel: AgentWorkBoardViewModel,
    private val item: AgentWorkItem,
) : () -> Unit {
    override fun invoke() {
        // Only the item's id is passed on; the other item fields are not used.
        viewModel.cancel(item.id)
    }
}
