package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.marmotGroup

import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.marmot_failed_to_revoke_admin
import com.bririria.amethyst.commons.ui.components.ShortNotice
import com.bririria.amethyst.commons.ui.loadStringRes

/** Shows a detailed notice when revoking a member's admin role failed. */
internal suspend fun notifyRevokeAdminFailed(
    longNotice: ShortNotice,
    e: Exception,
) {
    // e.message can be null; it is passed unchanged as the format argument of the failure string.
    longNotice.show(loadStringRes(Res.string.marmot_failed_to_revoke_admin, e.message))
}
