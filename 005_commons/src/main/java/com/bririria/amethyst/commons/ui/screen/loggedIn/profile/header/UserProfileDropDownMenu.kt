/*
 * Shows a profile's dropdown menu. Every item first closes the menu through onDismiss and then
 * starts its work. Follow, mute and report appear only when the account can sign, and each runs
 * through the view model's launchSigner. The mute label follows the account's hidden-users flow,
 * so it flips when that list changes.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.profile.header

import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalClipboard
import com.bririria.amethyst.commons.model.User
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.copy_npub_to_clipboard
import com.bririria.amethyst.commons.resources.profile_follow
import com.bririria.amethyst.commons.resources.profile_mute
import com.bririria.amethyst.commons.resources.profile_report_spam
import com.bririria.amethyst.commons.resources.profile_unfollow
import com.bririria.amethyst.commons.resources.profile_unmute
import com.bririria.amethyst.commons.ui.components.util.setText
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip56Reports.ReportType
import kotlinx.coroutines.launch

/** The menu of a user's profile: copy their npub, follow or unfollow, mute or unmute, report. */
@Composable
fun UserProfileDropDownMenu(
    user: User,
    expanded: Boolean,
    onDismiss: () -> Unit,
    accountViewModel: AccountViewModel,
) {
    val account = accountViewModel.account
    val clipboard = LocalClipboard.current
    val scope = rememberCoroutineScope()
    // Collected as state, so muting or unmuting recomposes the menu with the other label.
    val hidden by account.hiddenUsers.flow.collectAsState()
    DropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
        // Copying needs no signer, so it shows even for a read-only login; the clipboard write
        // suspends, hence the scope.
        DropdownMenuItem(text = { Text(stringRes(Res.string.copy_npub_to_clipboard)) }, onClick = {
            onDismiss()
            scope.launch { clipboard.setText(user.pubkeyNpub()) }
        })
        if (account.isWriteable()) {
            // Read at composition: the click does the opposite of what the label showed, for
            // example unfollow when already following.
            val following = account.isFollowing(user)
            DropdownMenuItem(text = { Text(stringRes(if (following) Res.string.profile_unfollow else Res.string.profile_follow)) }, onClick = {
                onDismiss()
                accountViewModel.launchSigner { if (following) account.unfollow(user) else account.follow(user) }
            })
            // Checked by hex pubkey against the collected hidden list.
            val muted = hidden.isUserHidden(user.pubkeyHex)
            DropdownMenuItem(text = { Text(stringRes(if (muted) Res.string.profile_unmute else Res.string.profile_mute)) }, onClick = {
                onDismiss()
                accountViewModel.launchSigner { if (muted) account.showUser(user.pubkeyHex) else account.hideUser(user.pubkeyHex) }
            })
            // Always reports with the spam type; no other reason is offered.
            DropdownMenuItem(text = { Text(stringRes(Res.string.profile_report_spam)) }, onClick = {
                onDismiss()
                accountViewModel.launchSigner { account.report(user.pubkeyHex, ReportType.SPAM) }
            })
        }
    }
}
