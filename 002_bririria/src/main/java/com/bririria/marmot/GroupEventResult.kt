package com.bririria.marmot

import com.bririria.quartz.nip01Core.core.Event

/** What one kind-445 group event turned into once decrypted: an application message or a commit. */
sealed class GroupEventResult {
    /** An application message: the unsigned [innerEvent] a member sent to the group. */
    data class ApplicationMessage(
        val groupId: String,
        val innerEvent: Event,
    ) : GroupEventResult()

    /** A commit that moved the group to [epoch]. */
    data class CommitProcessed(
        val groupId: String,
        val epoch: Long,
    ) : GroupEventResult()
}
