/*
 * Carries chat messages for one geohash cell as ephemeral kind-20000 events. build writes the
 * cell's g tag and, for a reply, tags that point to the answered message and its author. The
 * geohash function reads back the first g tag.
 */
package com.bririria.quartz.experimental.geohashChat

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArray
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.quartz.utils.TimeUtils

/**
 * A message in the chat of a geohash cell: ephemeral (kind 20000, chosen here: no document gives
 * one), so relays only pass it on to whoever listens at the time. `g` names the cell; an `e` tag
 * marked `reply` the message it answers.
 */
@Immutable
class GeohashChatEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : Event(id, pubKey, createdAt, KIND, tags, content, sig) {
    /**
     * Returns the first g tag's value. Later g tags are ignored.
     */
    fun geohash(): String? = tags.firstOrNull { it.size > 1 && it[0] == "g" }?.get(1)

    companion object {
        const val KIND = 20000

        fun build(
            message: String,
            geohash: String,
            replyTo: Event? = null,
            createdAt: Long = TimeUtils.now(),
        ): EventTemplate<GeohashChatEvent> =
            eventTemplate(KIND, message, createdAt) {
                // Each message names exactly one cell.
                add(arrayOf("g", geohash))
                replyTo?.let {
                    // The empty third entry keeps the reply marker in the fourth position.
                    add(arrayOf("e", it.id, "", "reply"))
                    // Tags the author of the answered message as well.
                    add(arrayOf("p", it.pubKey))
                }
            }
    }
}
