/*
 * Renders one lazy-list row of the agent work board by position in the item list captured at
 * construction. The invoke operator looks up the item, builds callback objects inside remember so
 * recomposition reuses them, and passes them to one of two card composables along with the shared
 * account view model, navigator and write flag. Only the gate path gets the coroutine scope and
 * snackbar host.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.buzz

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.bririria.amethyst.commons.buzz.AgentWorkBoardViewModel
import com.bririria.amethyst.commons.model.buzz.AgentWorkItem
import com.bririria.amethyst.commons.model.buzz.AgentWorkState
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.viewmodels.AccountViewModel

import kotlinx.coroutines.CoroutineScope

/**
 * Polymorphic per-row body for the agent work board.
 * Picks between [GateCard] (for [AgentWorkState.NEEDS_APPROVAL] rows)
 * and [WorkCard] for every other state.
 *
 * Every per-row callback is remembered against the view model and the
 * item (and, for the gate action, the coroutine scope) so a new lambda
 * is created only when those change.
 */
class AgentWorkBoardItemContent(
    private val items: List<AgentWorkItem>,
    private val me: String,
    private val canWrite: Boolean,
    private val accountViewModel: AccountViewModel,
    private val nav: INav,
    private val coroutineScope: CoroutineScope,
    private val viewModel: AgentWorkBoardViewModel,
    private val snackbar: SnackbarHostState,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie in 0 until items.size, or the lookup throws
        // IndexOutOfBoundsException, so the list's row count must match this list.
        val item = items[index]
        if (item.state == AgentWorkState.NEEDS_APPROVAL) {
            // The coroutine scope is also a key because the gate action is built with it; the
            // snackbar is not a key, so a new host keeps the old action.
            val action =
                remember(coroutineScope, viewModel, item) {
                    GateAction(
                        viewModel = viewModel,
                        item = item,
                        coroutineScope = coroutineScope,
                        snackbar = snackbar,
                    )
                }
            GateCard(
                itemScope = itemScope,
                item = item,
                me = me,
                canWrite = canWrite,
                accountViewModel = accountViewModel,
                nav = nav,
                action = action,
            )
        } else {
            // Approve and reject use the same keys, so both are rebuilt together when the view
            // model or item changes.
            val onApprove =
                remember(viewModel, item) {
                    WorkApprove(viewModel = viewModel, item = item)
                }
            val onReject =
                remember(viewModel, item) {
                    WorkReject(viewModel = viewModel, item = item)
                }
            WorkCard(
                itemScope = itemScope,
                item = item,
                accountViewModel = accountViewModel,
                nav = nav,
                onApprove = onApprove,
                onReject = onReject,
                canWrite = canWrite,
            )
        }
    }
}
