package com.bririria.amethyst.commons.notices

/**
 * Notices emitted by the marmot path.
 */
sealed interface MarmotNotice : UserNotice {
    /** Marmot reset succeeded. */
    data object ResetDone : MarmotNotice

    /** Marmot reset failed. [message] is the optional detail string. */
    data class ResetFailed(
        val message: String?,
    ) : MarmotNotice

    /** No emoji was attached. */
    data object EmojiNotAttached : MarmotNotice

    /** The media epoch moved. */
    data object MediaEpochMoved : MarmotNotice
}
