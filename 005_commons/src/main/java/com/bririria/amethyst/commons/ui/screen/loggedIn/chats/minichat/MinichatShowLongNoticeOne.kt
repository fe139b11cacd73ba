/*
 * Function object that shows the title and message, joined as "title: message", through the given
 * ShortNotice when invoked.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.minichat

import com.bririria.amethyst.commons.ui.components.ShortNotice

import kotlinx.coroutines.CoroutineScope

private class MinichatShowLongNoticeOne(
    private val longNotice: ShortNotice,
    private val title: String,
    private val message: String,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is ignored; the output depends only on the notice, title and message
     * stored at construction.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        longNotice.show("$title: $message")
    }
}
