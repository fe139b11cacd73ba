/*
 * Reports a failed group creation to the user by showing the given notice with a localized failure
 * message.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.marmotGroup

import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.marmot_failed_to_create_group
import com.bririria.amethyst.commons.ui.components.ShortNotice
import com.bririria.amethyst.commons.ui.loadStringRes

import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.showCreateGroupFailure(
    longNotice: ShortNotice,
    e: Exception,
) {
    // The exception's message is passed as the argument of the localized failure string, so the
    // notice includes the cause.
    longNotice.show(loadStringRes(Res.string.marmot_failed_to_create_group, e.message))
}
