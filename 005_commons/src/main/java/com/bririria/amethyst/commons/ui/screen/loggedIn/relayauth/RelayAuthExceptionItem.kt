/*
 * Shows one relay's exception row with its stored decision and turns the row's change and remove
 * actions into work launched on the given scope. A change writes to the ledger and then bumps the
 * reload counter. A removal is passed to removeException along with the snackbar labels.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.relayauth

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.bririria.amethyst.commons.relayClient.auth.RelayAuthPermissionLedger
import com.bririria.amethyst.commons.relayauth.RelayAuthDecision
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun RelayAuthExceptionItem(
    url: String,
    accountViewModel: AccountViewModel,
    nav: INav,
    scope: CoroutineScope,
    ledger: RelayAuthPermissionLedger,
    removedLabel: String,
    undoLabel: String,
    exceptions: MutableState<Map<String, RelayAuthDecision>>,
    reloadKey: MutableIntState,
    snackbarHostState: SnackbarHostState,
) {
    // A URL missing from the loaded map is shown as ALLOW.
    val decision = exceptions.value[url] ?: RelayAuthDecision.ALLOW
    ExceptionRow(
        url = url,
        decision = decision,
        accountViewModel = accountViewModel,
        nav = nav,
        onDecisionChange =
            remember(scope, ledger, url) {
                { next: RelayAuthDecision ->
                    scope.launch {
                        // The ledger is written before the counter moves, so a reload started by
                        // the bump reads the new decision.
                        ledger.setDecision(url, next)
                        reloadKey.intValue += 1
                    }
                }
            },
        onRemove =
            remember(scope, ledger, removedLabel, undoLabel, url) {
                {
                    // The remembered lambdas are rebuilt only when their listed keys change;
                    // reloadKey, exceptions and snackbarHostState are not keys.
                    removeException(scope, ledger, snackbarHostState, removedLabel, undoLabel, exceptions, reloadKey, url)
                }
            },
    )
}
