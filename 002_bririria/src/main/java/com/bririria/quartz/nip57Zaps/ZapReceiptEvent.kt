package com.bririria.quartz.nip57Zaps

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArray

/**
 * A zap receipt (NIP-57, kind 9735), written by the recipient's lightning service once the
 * invoice is paid: the zapped event (`e`), and the zap request it answers (`description`).
 */
@Immutable
class ZapReceiptEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : Event(id, pubKey, createdAt, KIND, tags, content, sig) {
    /** The ids of the zapped events. */
    fun zappedPost(): List<HexKey> = tags.mapNotNull { t -> t.getOrNull(1)?.takeIf { t[0] == "e" && it.isNotBlank() } }

    companion object {
        const val KIND = 9735
    }
}
