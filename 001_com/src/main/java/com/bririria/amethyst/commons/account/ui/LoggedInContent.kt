/*
 * Shows the signed-in account, using two sources: the AccountViewModel supplies the profile user,
 * its live name and whether the account can sign, and the AccountSessionManager is used only by
 * the log-out button. The name is observed as Compose state, so the heading redraws whenever the
 * profile name changes. Logging off runs in a coroutine scope that is tied to this composition.
 */
package com.bririria.amethyst.commons.account.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.account.AccountSessionManager
import com.bririria.amethyst.commons.relayClient.user.observeUserName
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.log_out
import com.bririria.amethyst.commons.resources.login_logged_in_as
import com.bririria.amethyst.commons.resources.login_read_only
import com.bririria.amethyst.commons.ui.keystorage.KeyStorageStatusCard
import com.bririria.amethyst.commons.ui.navigation.navs.EmptyNav
import com.bririria.amethyst.commons.ui.note.UserPicture
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import kotlinx.coroutines.launch

/**
 * The plainest logged-in view: the user's picture and profile name, where their key is kept,
 * and a way out. The app
 * shell replaces it with its own screens.
 */
@Composable
fun LoggedInContent(
    accountViewModel: AccountViewModel,
    sessionManager: AccountSessionManager,
) {
    // The scope lives only as long as this composable stays in the composition; leaving it cancels
    // whatever that scope still runs.
    val scope = rememberCoroutineScope()
    val user = accountViewModel.userProfile()
    // This is a delegated read, so reading name inside the Text below subscribes this composable,
    // and each update of the observed name recomposes the heading.
    val name by observeUserName(user, accountViewModel)
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
    ) {
        // The picture is 96 dp and is keyed by the profile user's hex public key, the same user
        // whose name is shown below.
        UserPicture(user.pubkeyHex, 96.dp, accountViewModel = accountViewModel, nav = EmptyNav())
        Text(
            stringRes(Res.string.login_logged_in_as, name),
            style = MaterialTheme.typography.headlineSmall,
            modifier = Modifier.testTag("profile_name"),
        )
        // This line appears only when isWriteable() is false, as for the npub login that the login
        // screen describes as read-only.
        if (!accountViewModel.account.isWriteable()) Text(stringRes(Res.string.login_read_only), style = MaterialTheme.typography.bodyMedium)
        KeyStorageStatusCard(Modifier.widthIn(max = 480.dp))
        // logOff is launched in the remembered scope, so the click handler returns at once while
        // the log-off runs.
        OutlinedButton(onClick = { scope.launch { sessionManager.logOff() } }) { Text(stringRes(Res.string.log_out)) }
    }
}
