/*
 * Routes a yes-or-no review choice to the view model's approve or deny call and reports the
 * outcome. Both calls get the same callback, which launches into scope because showSnackbar
 * suspends until the snackbar is dismissed.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.buzz

import androidx.compose.material3.SnackbarHostState
import com.bririria.amethyst.commons.buzz.AgentWorkBoardViewModel
import com.bririria.amethyst.commons.model.buzz.AgentWorkItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Submits an approve/deny decision for a work item and surfaces the outcome in a snackbar.
 */
internal class ReviewDecisionHandler(
    private val viewModel: AgentWorkBoardViewModel,
    private val item: AgentWorkItem,
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
) : (Boolean) -> Unit {
    override fun invoke(grant: Boolean) {
        // The callback captures grant, so the message matches the decision that was sent.
        val onResult: (Boolean) -> Unit = { published ->
            scope.launch {
                // An unpublished result shows the failure text whether grant was true or false.
                val msg =
                    when {
                        published && grant -> "Approved — the runner is opening a pull request"
                        published -> "Denied — the work was discarded"
                        else -> "Couldn't publish your decision — check you can post here"
                    }
                snackbar.showSnackbar(msg)
            }
        }
        if (grant) {
            viewModel.approve(item.id, onResult)
        } else {
            viewModel.deny(item.id, onResult)
        }
    }
}
