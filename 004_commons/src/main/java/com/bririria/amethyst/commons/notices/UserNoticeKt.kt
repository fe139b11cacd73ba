@file:JvmName("UserNoticeKt")

package com.bririria.amethyst.commons.notices

import com.bririria.amethyst.commons.model.User

/** Resolves [notice] to text and hands title, message and [user] to this callback. */
suspend fun ((String, String, User) -> Unit).report(
    resolver: UserNoticeResolver,
    notice: UserNotice,
    user: User,
) {
    // Resolution may suspend; the callback runs only after it returns, and never if it throws.
    val text = resolver.resolve(notice)
    this(text.title, text.message, user)
}

/** Resolves [notice] to text and hands title and message to this callback. */
suspend fun ((String, String) -> Unit).report(
    resolver: UserNoticeResolver,
    notice: UserNotice,
) {
    // Same order as the overload that also passes the user.
    val text = resolver.resolve(notice)
    this(text.title, text.message)
}
