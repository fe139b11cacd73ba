/*
 * Represents a user's kind-10044 list of encryption keys. keys reads every valid n tag in order.
 */
package com.bririria.quartz.experimental.decoupling.setup

import androidx.compose.runtime.Immutable
import com.bririria.quartz.experimental.decoupling.setup.tags.EncryptionKeyTag
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArray

/** A user's encryption-key list (decoupled encryption, kind 10044): one `n` tag per key, the current one first. */
@Immutable
class EncryptionKeyListEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : Event(id, pubKey, createdAt, KIND, tags, content, sig) {
    /**
     * Tag order is kept, so the first entry is the current key. Tags that are not n tags, or whose
     * value is blank, are dropped, and an empty list is possible.
     */
    fun keys(): List<EncryptionKeyTag> = tags.mapNotNull(EncryptionKeyTag::parse)

    companion object {
        const val KIND = 10044
    }
}
