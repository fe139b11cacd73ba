/*
 * Turns each UserNotice into a title and message, loading the titles from the app's string
 * resources. Notices without a branch of their own still resolve: they get the generic title, with
 * their string form as the message.
 */
package com.bririria.amethyst.commons.notices

import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.notice
import com.bririria.amethyst.commons.resources.notice_action_failed
import com.bririria.amethyst.commons.resources.notice_marmot_emoji_not_attached
import com.bririria.amethyst.commons.resources.notice_marmot_media_epoch_moved
import com.bririria.amethyst.commons.resources.notice_marmot_reset_done
import com.bririria.amethyst.commons.resources.notice_marmot_reset_failed
import com.bririria.amethyst.commons.resources.notice_signer_did_not_sign
import com.bririria.amethyst.commons.ui.loadStringRes
import com.bririria.quartz.nip01Core.signers.SignerExceptions

/** A [UserNotice] in words: a short [title] and the [message] that tells more (may be blank). */
data class UserNoticeText(
    val title: String,
    val message: String,
)

/** Puts each [UserNotice] into words, from the app's strings. */
class UserNoticeResolver {
    /**
     * A failure whose cause is a SignerExceptions gets the signer title; any other failure gets
     * the generic action-failed title. The message is the cause's text, or its class name when the
     * text is null.
     */
    suspend fun resolve(notice: UserNotice): UserNoticeText =
        when (notice) {
            is ActionFailed ->
                UserNoticeText(
                    loadStringRes(if (notice.cause is SignerExceptions) Res.string.notice_signer_did_not_sign else Res.string.notice_action_failed),
                    notice.cause.message ?: notice.cause::class.simpleName.orEmpty(),
                )
            // Single-object notices are matched by equality. Their message is always blank.
            MarmotNotice.ResetDone -> UserNoticeText(loadStringRes(Res.string.notice_marmot_reset_done), "")
            is MarmotNotice.ResetFailed -> UserNoticeText(loadStringRes(Res.string.notice_marmot_reset_failed), notice.message.orEmpty())
            // Like reset-done, this has no further detail, so the message stays empty.
            MarmotNotice.EmojiNotAttached -> UserNoticeText(loadStringRes(Res.string.notice_marmot_emoji_not_attached), "")
            // Again only a title, with an empty message.
            MarmotNotice.MediaEpochMoved -> UserNoticeText(loadStringRes(Res.string.notice_marmot_media_epoch_moved), "")
            else -> UserNoticeText(loadStringRes(Res.string.notice), notice.toString())
        }
}
