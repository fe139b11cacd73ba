/*
 * An addressable napplet whose manifest readers all come from NappletManifest's default methods,
 * with the `d` tag exposed as its identifier.
 */
package com.bririria.quartz.nip5dNapplets.named

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.BaseAddressableEvent
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArray
import com.bririria.quartz.nip5dNapplets.NappletManifest

/** A named napplet (kind 35129, addressable, `d` = the napplet's id). */
@Immutable
class NamedNappletEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : BaseAddressableEvent(id, pubKey, createdAt, KIND, tags, content, sig),
    NappletManifest {
    /**
     * Together with kind and author, this value forms the event's address, so reusing it replaces
     * the earlier napplet of that name.
     */
    fun identifier() = dTag()

    companion object {
        const val KIND = 35129
    }
}
