/*
 * Two Event subclasses for kinds 9100 and 9101 read the h, p and actor tags through one private
 * helper. Each accessor scans the tags on every call, and each returns null when its tag is
 * absent.
 */
package com.bririria.quartz.buzz.notifications

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArray

/**
 * The first tag with that name and a value. Tags that have only a name are skipped.
 */
private fun TagArray.value(name: String): String? = firstOrNull { it.size > 1 && it[0] == name }?.get(1)

/**
 * A Buzz relay's notice that [target] was added to the group [channel] by [actor] (kind 9100, a
 * kind chosen here: no document gives one). Tags: `h` the group, `p` the member, `actor` who added.
 */
@Immutable
class MemberAddedNotificationEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : Event(id, pubKey, createdAt, KIND, tags, content, sig) {
    fun channel(): String? = tags.value("h")

    fun target(): String? = tags.value("p")

    fun actor(): String? = tags.value("actor")

    companion object {
        const val KIND = 9100
    }
}

/** As [MemberAddedNotificationEvent], for a member removed from the group (kind 9101, chosen here). */
@Immutable
class MemberRemovedNotificationEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : Event(id, pubKey, createdAt, KIND, tags, content, sig) {
    fun channel(): String? = tags.value("h")

    fun target(): String? = tags.value("p")

    fun actor(): String? = tags.value("actor")

    companion object {
        const val KIND = 9101
    }
}
