/*
 * Fallback class for addressable kinds: the d-tag is read from the tags on each call, and
 * address() pairs it with the event's own kind and author.
 */
package com.bririria.quartz.nip01Core.core

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.tags.dTag.dTag

/** An addressable event (kinds 30000-39999): addressed by kind, author and `d` tag. */
@Immutable
open class BaseAddressableEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    kind: Int,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : Event(id, pubKey, createdAt, kind, tags, content, sig),
    AddressableEvent {
    override fun dTag(): String = tags.dTag()

    override fun address(): Address = Address(kind, pubKey, dTag())
}
