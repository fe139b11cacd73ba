/*
 * Types kind-1068 polls and reads their answers by running every tag through OptionTag.parse,
 * which drops non-option and malformed tags; when two options share an id, the first in tag order
 * is kept and the later one dropped.
 */
package com.bririria.quartz.nip88Polls.poll

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArray
import com.bririria.quartz.nip88Polls.poll.tags.OptionTag

/** A poll (NIP-88, kind 1068): the question in `content`, its answers in `option` tags. */
@Immutable
class PollEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : Event(id, pubKey, createdAt, KIND, tags, content, sig) {
    /** The answers in tag order, each option id once. */
    fun options(): List<OptionTag> = tags.mapNotNull(OptionTag::parse).distinctBy { it.code }

    companion object {
        const val KIND = 1068
    }
}
