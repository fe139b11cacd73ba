/*
 * Renders one row of the work-request board by taking the item at the given index and showing
 * either a gate card with approve/deny handling or a work card with primary and secondary actions.
 * The constructor holds the shared list, account, navigation, messages, view model and snackbar
 * host, and each invocation reads from them. A decision goes from the gate card's callback into
 * the view model, and its result callback launches a snackbar on the stored coroutine scope.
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
import kotlinx.coroutines.launch

/**
 * Per-item renderer for the work-request board: a [GateCard] for items awaiting approval
 * (wiring the right approve/deny action + a snackbar), else a [WorkCard] (wiring the
 * primary/secondary buttons).
 *
 * [scope] launches the approve/deny callbacks' snackbars.
 */
class AgentWorkBoardItemContent(
    private val items: List<AgentWorkItem>,
    private val me: String?,
    private val canWrite: Boolean,
    private val accountViewModel: AccountViewModel,
    private val nav: INav,
    private val scope: CoroutineScope,
    private val msgApproved: String,
    private val msgDenied: String,
    private val msgDecisionFailed: String,
    private val viewModel: AgentWorkBoardViewModel,
    private val snackbar: SnackbarHostState,
) {
    @Composable
    @Suppress("ktlint:standard:function-naming")
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or the list lookup throws.
        val item = items[index]
        if (item.state == AgentWorkState.NEEDS_APPROVAL) {
            GateCard(
                scope = scope,
                item = item,
                me = me,
                canWrite = canWrite,
                accountViewModel = accountViewModel,
                nav = nav,
                onDecide =
                    remember(this.scope, msgApproved, msgDenied, msgDecisionFailed, viewModel, item) {
                        { approve: Boolean ->
                            val onResult: (Boolean) -> Unit = { ok ->
                                this.scope.launch {
                                    // this.scope is the stored CoroutineScope, because the
                                    // parameter named scope is the LazyItemScope. A success shows
                                    // msgApproved or msgDenied, depending on approve. A failure
                                    // shows msgDecisionFailed for either choice.
                                    snackbar.showSnackbar(
                                        if (ok) if (approve) msgApproved else msgDenied else msgDecisionFailed,
                                    )
                                }
                            }
                            // Both branches pass the same onResult, so the snackbar wording
                            // depends only on the approve flag and the reported result.
                            if (approve) {
                                viewModel.approve(item.id, onResult)
                            } else {
                                viewModel.deny(item.id, onResult)
                            }
                        }
                    },
            )
        } else {
            // Every state other than NEEDS_APPROVAL lands here. Both actions are remembered with
            // viewModel and item as keys, so they are rebuilt when either changes.
            WorkCard(
                scope = scope,
                item = item,
                accountViewModel = accountViewModel,
                nav = nav,
                primary = remember(viewModel, item) { workCardPrimaryAction(viewModel, item) },
                secondary = remember(viewModel, item) { workCardSecondaryAction(viewModel, item) },
                canWrite = canWrite,
            )
        }
    }
}
