/*
 * Lists the group invitations that this device's Cordn runtime skipped, with the coordinator each
 * came through, the reason, and a shortened key package reference. The list is read from the
 * runtime's skippedInvitations flow and redrawn whenever it changes. An account without a runtime,
 * or an empty list, shows an explanatory empty state under the same top bar.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.cordnGroup

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.bririria.amethyst.commons.ui.components.EmptyState
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.navigation.topbars.TopBarWithBackButton
import com.bririria.amethyst.commons.viewmodels.AccountViewModel

/** The invitations this device skipped ([com.bririria.amethyst.commons.model.navigation.Route.CordnInvitations]): through which coordinator, and why. */
@Composable
fun CordnInvitationsScreen(
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    Column(Modifier.fillMaxSize()) {
        TopBarWithBackButton("Skipped invitations", nav)
        // Returning the EmptyState call ends the composable early while keeping the top bar
        // already drawn above it.
        val runtime = accountViewModel.account.cordnRuntime ?: return EmptyState("Cordn groups need a key that can sign")
        val skipped by runtime.skippedInvitations.collectAsStateWithLifecycle()
        if (skipped.isEmpty()) return EmptyState("No skipped invitations", subtitle = "Invitations whose key package is on another device show here.")
        LazyColumn {
            items(skipped) { invitation ->
                Column(Modifier.padding(12.dp)) {
                    // A coordinator without a label is shown by the first 16 characters of its
                    // public key.
                    Text(invitation.coordinator.label ?: invitation.coordinator.pubKey.take(16), style = MaterialTheme.typography.titleSmall)
                    Text(invitation.reason, style = MaterialTheme.typography.bodySmall)
                    Text("Key package " + invitation.keyPackageRef.take(16) + "…", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                HorizontalDivider()
            }
        }
    }
}
