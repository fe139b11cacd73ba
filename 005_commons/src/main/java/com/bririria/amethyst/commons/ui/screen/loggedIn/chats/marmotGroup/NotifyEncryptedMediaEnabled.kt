/*
 * Displays a confirmation, loaded from a string resource, through the given ShortNotice once
 * encrypted media has been enabled.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.marmotGroup

import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.marmot_encrypted_media_enabled_toast
import com.bririria.amethyst.commons.ui.components.ShortNotice
import com.bririria.amethyst.commons.ui.loadStringRes

/** Shows a short notice after enabling encrypted media. */
internal suspend fun notifyEncryptedMediaEnabled(shortNotice: ShortNotice) {
    // The resource takes no format arguments, unlike the matching failure notice.
    shortNotice.show(loadStringRes(Res.string.marmot_encrypted_media_enabled_toast))
}
