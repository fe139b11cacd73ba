/*
 * Reads and builds report events. The readers pair the value of each `p` or `e` tag with the type
 * in its third element, parsed by ReportType.parseOrNull. The two build overloads write tags in
 * that same `[name, value, code]` layout, so a report built here reads back with its type on every
 * tag.
 */
package com.bririria.quartz.nip56Reports

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArray
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.quartz.utils.TimeUtils

/**
 * A report (kind 1984, NIP-56): `["p", user, type]` for the reported user and, for a reported
 * event, `["e", id, type]`; [content] is the reporter's comment.
 */
@Immutable
class ReportEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : Event(id, pubKey, createdAt, KIND, tags, content, sig) {
    /** The reported users with the report's type. */
    fun reportedAuthor(): List<Pair<HexKey, ReportType?>> = tags.filter { it.size >= 2 && it[0] == "p" }.map { it[1] to ReportType.parseOrNull(it.getOrNull(2)) }

    /**
     * Works like reportedAuthor, for `e` tags. A tag with no third element, or with an unknown
     * code, is kept with a null type rather than dropped.
     */
    fun reportedPost(): List<Pair<HexKey, ReportType?>> = tags.filter { it.size >= 2 && it[0] == "e" }.map { it[1] to ReportType.parseOrNull(it.getOrNull(2)) }

    companion object {
        const val KIND = 1984

        /** Reports the user [reportedUser]. */
        fun build(
            reportedUser: HexKey,
            type: ReportType,
            comment: String = "",
            createdAt: Long = TimeUtils.now(),
        ): EventTemplate<ReportEvent> = eventTemplate(KIND, comment, createdAt) { add(arrayOf("p", reportedUser, type.code)) }

        /** Reports [reportedPost], and its author with it. */
        fun build(
            reportedPost: Event,
            type: ReportType,
            comment: String = "",
            createdAt: Long = TimeUtils.now(),
        ): EventTemplate<ReportEvent> =
            eventTemplate(KIND, comment, createdAt) {
                // Both tags carry the same type, so a post report also lists the post's author in
                // reportedAuthor.
                add(arrayOf("e", reportedPost.id, type.code))
                add(arrayOf("p", reportedPost.pubKey, type.code))
            }
    }
}
