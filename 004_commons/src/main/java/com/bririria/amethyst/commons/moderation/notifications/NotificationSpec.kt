/*
 * Plain data for posting a notification: a kind, an immutable spec with title, body, thread and
 * id, and a sealed result that is either sent or a failure carrying its throwable.
 */
package com.bririria.amethyst.commons.moderation.notifications

import androidx.compose.runtime.Immutable

/** What a notification is about. */
enum class NotifKind {
    CALENDAR,
}

/** A notification to post: [title] and [body], of [kind], grouped under [threadId], [id] telling it apart in the group. */
@Immutable
data class NotificationSpec(
    val title: String,
    val body: String,
    val kind: NotifKind,
    val threadId: String,
    val id: String,
)

/** What came of posting a notification. */
sealed interface SendResult {
    data object Sent : SendResult

    class Failed(
        val error: Throwable,
    ) : SendResult
}
