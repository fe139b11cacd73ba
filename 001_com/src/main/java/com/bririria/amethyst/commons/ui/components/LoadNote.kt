/*
 * Resolves a hex key to a cached note and hands the result, possibly null, to the content lambda.
 * An existing note shows at once. Otherwise the key is tried as an address and then as a bare
 * event id, and those lookups, which may create the note, run on Dispatchers.Default.
 */
package com.bririria.amethyst.commons.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.nip01Core.core.HexKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shows [content] with the cache's note of [baseNoteHex] (an event id, or an address written as
 * `kind:pubkey:dTag`); null for anything else.
 */
@Composable
fun LoadNote(
    baseNoteHex: HexKey,
    content: @Composable (Note?) -> Unit,
) {
    val note by produceState(LocalCache.getNoteIfExists(baseNoteHex), baseNoteHex) {
        // Set for the current key each time: the state keeps the previous key's note when the key changes.
        value = LocalCache.getNoteIfExists(baseNoteHex)
            ?: withContext(Dispatchers.Default) {
                // An address wins over an id. A bare id is accepted only at exactly 64 lowercase
                // hex characters, so a 63-character or uppercase key yields null.
                Address.parse(baseNoteHex)?.let { LocalCache.getOrCreateAddressableNote(it) }
                    ?: baseNoteHex.takeIf { id -> id.length == 64 && id.all { it in '0'..'9' || it in 'a'..'f' } }?.let { LocalCache.getOrCreateNote(it) }
            }
    }
    content(note)
}
