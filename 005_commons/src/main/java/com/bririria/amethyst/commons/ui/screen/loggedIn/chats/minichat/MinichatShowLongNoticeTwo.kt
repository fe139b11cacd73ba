/*
 * Suspend callable that formats title and message as "title: message" and shows the text on the
 * stored ShortNotice.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.minichat

import com.bririria.amethyst.commons.ui.components.ShortNotice

import kotlinx.coroutines.CoroutineScope

private class MinichatShowLongNoticeTwo(
    private val longNotice: ShortNotice,
    private val title: String,
    private val message: String,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The coroutine scope passed in is unused; invoking this twice shows the same text twice.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        longNotice.show("$title: $message")
    }
}
