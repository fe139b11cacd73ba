/*
 * Asks the account view model to revoke a member's admin role in a group. It then launches a
 * success or failure notice on the main dispatcher in the caller's scope.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.marmotGroup

import com.bririria.amethyst.commons.marmot.GroupMemberInfo
import com.bririria.amethyst.commons.ui.components.ShortNotice
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Revokes a member's admin role and reports success or failure. */
internal suspend fun CoroutineScope.revokeGroupAdmin(
    accountViewModel: AccountViewModel,
    nostrGroupId: String,
    member: GroupMemberInfo,
    shortNotice: ShortNotice,
    longNotice: ShortNotice,
) {
    try {
        // Any Exception thrown here skips the success notice and goes to the catch block.
        accountViewModel.revokeMarmotGroupAdmin(nostrGroupId, member.pubkey)
        // The notice is launched rather than awaited, so this function can return before it is
        // shown.
        launch(Dispatchers.Main) { notifyAdminRevoked(shortNotice) }
    } catch (e: Exception) {
        launch(Dispatchers.Main) { notifyRevokeAdminFailed(longNotice, e) }
    }
}
