/*
 * Reads and edits meeting-space events. Each getter returns the first tag of its name that has a
 * value, through tagValue. edit and close build the next version by calling update on the existing
 * space and rewriting only the tags they name. Inside edit, set decides per field whether a tag is
 * written with a trimmed value or removed.
 */
package com.bririria.quartz.nip53LiveActivities.meetingSpaces

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.BaseAddressableEvent
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArray
import com.bririria.quartz.nip01Core.core.TagArrayBuilder
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.update

/**
 * A meeting space (NIP-53, kind 30312): an audio room named by its `room` tag, with `summary`,
 * `image`, `status` (`open`, `private`, `closed`), the `service` to join it and its `endpoint`;
 * `p` tags name its hosts, moderators and speakers.
 */
@Immutable
class MeetingSpaceEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : BaseAddressableEvent(id, pubKey, createdAt, KIND, tags, content, sig) {
    /**
     * A tag that has only a name is passed over, not returned as empty. Later tags of the same
     * name are ignored.
     */
    private fun tagValue(name: String): String? = tags.firstOrNull { it.size >= 2 && it[0] == name }?.get(1)

    fun room(): String? = tagValue("room")

    fun summary(): String? = tagValue("summary")

    fun image(): String? = tagValue("image")

    fun status(): String? = tagValue("status")

    fun service(): String? = tagValue("service")

    fun endpoint(): String? = tagValue("endpoint")

    companion object {
        const val KIND = 30312
        // close writes this status, and it is the only status with a constant here.
        const val STATUS_CLOSED = "closed"

        /**
         * The next version of [space] (same `d`, status, hosts and other tags) with these fields; a blank
         * optional field drops its tag.
         */
        fun edit(
            space: MeetingSpaceEvent,
            room: String,
            summary: String,
            service: String,
            endpoint: String,
            image: String,
        ): EventTemplate<MeetingSpaceEvent> =
            space.update {
                // The room is always written through addUnique, trimmed, even when it is blank.
                // Only the fields that go through set can drop their tag.
                addUnique(arrayOf("room", room.trim()))
                set("summary", summary)
                set("service", service)
                set("endpoint", endpoint)
                set("image", image)
            }

        /** The next version of [space] with status `closed`, everything else kept. */
        fun close(space: MeetingSpaceEvent): EventTemplate<MeetingSpaceEvent> = space.update { addUnique(arrayOf("status", STATUS_CLOSED)) }

        // A value that is empty or only whitespace removes the tag. Any other value is written
        // trimmed, so `"  Lobby "` is stored as `Lobby`.
        private fun TagArrayBuilder<MeetingSpaceEvent>.set(
            name: String,
            value: String,
        ) = if (value.isBlank()) remove(name) else addUnique(arrayOf(name, value.trim()))
    }
}
