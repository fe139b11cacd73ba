/*
 * Wraps a block's result or failure in a Result but rethrows CancellationException, so a cancelled
 * coroutine stops instead of being recorded as a failure.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

import kotlin.coroutines.cancellation.CancellationException

/** [runCatching] that lets a coroutine's cancellation through instead of catching it. */
internal inline fun <T> runCatchingCancellable(block: () -> T): Result<T> =
    try {
        Result.success(block())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }
