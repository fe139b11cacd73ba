/*
 * Displays a detailed failure message, built from a string resource and the exception's message,
 * through whichever ShortNotice the caller passes as the long notice.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.marmotGroup

import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.marmot_failed_to_enable_encrypted_media
import com.bririria.amethyst.commons.ui.components.ShortNotice
import com.bririria.amethyst.commons.ui.loadStringRes

/** Shows a detailed notice when enabling encrypted media failed. */
internal suspend fun notifyEncryptedMediaEnableFailed(
    longNotice: ShortNotice,
    e: Exception,
) {
    // The exception message, which can be null, is passed as the resource's format argument.
    longNotice.show(loadStringRes(Res.string.marmot_failed_to_enable_encrypted_media, e.message))
}
