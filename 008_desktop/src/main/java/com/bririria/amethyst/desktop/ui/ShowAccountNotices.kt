/*
 * Collects the account's notice stream for as long as this composable stays in place, and shows
 * each notice as a long snackbar on the given host.
 */
package com.bririria.amethyst.desktop.ui

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import com.bririria.amethyst.commons.notices.UserNoticeResolver
import com.bririria.amethyst.commons.notices.report
import com.bririria.amethyst.commons.ui.components.ShortNotice
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import kotlinx.coroutines.launch

/** Shows the account's notices (a failed signer action, ...) on the shell's snackbar [host], one after another. */
@Composable
fun ShowAccountNotices(
    accountViewModel: AccountViewModel,
    host: SnackbarHostState,
) {
    val scope = rememberCoroutineScope()
    // Restarts with a fresh resolver and notice helper when the account or host changes, ending
    // the old collection.
    LaunchedEffect(accountViewModel, host) {
        val resolver = UserNoticeResolver()
        val notice = ShortNotice(host, SnackbarDuration.Long)
        // A blank message shows the title alone, otherwise "title: message". Each notice is
        // launched on its own, so collecting never waits for a notice to be shown.
        val show: (String, String) -> Unit = { title, message -> scope.launch { notice.show(if (message.isBlank()) title else "$title: $message") } }
        accountViewModel.notices.collect { show.report(resolver, it) }
    }
}
