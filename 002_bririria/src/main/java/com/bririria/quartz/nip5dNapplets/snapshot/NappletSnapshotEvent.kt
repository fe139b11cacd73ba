/*
 * A napplet snapshot uses a regular event kind, so each publication stays its own version, and it
 * reads its manifest through NappletManifest's default methods.
 */
package com.bririria.quartz.nip5dNapplets.snapshot

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArray
import com.bririria.quartz.nip5dNapplets.NappletManifest

/** A napplet snapshot (kind 5129, regular): one fixed version, addressed by its id. */
@Immutable
class NappletSnapshotEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : Event(id, pubKey, createdAt, KIND, tags, content, sig),
    NappletManifest {
    companion object {
        const val KIND = 5129
    }
}
