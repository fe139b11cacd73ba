package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.marmotGroup

import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.marmot_admin_revoked
import com.bririria.amethyst.commons.ui.components.ShortNotice
import com.bririria.amethyst.commons.ui.loadStringRes

/** Shows a short notice after an admin role is revoked from a member. */
internal suspend fun notifyAdminRevoked(shortNotice: ShortNotice) {
    // Success uses the short notice and no detail; the failure path uses the long notice with the
    // error message.
    shortNotice.show(loadStringRes(Res.string.marmot_admin_revoked))
}
