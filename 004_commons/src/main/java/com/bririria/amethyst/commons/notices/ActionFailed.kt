package com.bririria.amethyst.commons.notices

/** A runtime action threw; [cause] is the thrown error. */
data class ActionFailed(
    val cause: Throwable,
) : UserNotice
