package com.bririria.quartz.drss.provenance

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.BaseAddressableEvent
import com.bririria.quartz.nip01Core.core.UnrecognizedShape

/**
 * A kind-30104 event whose shape is not recognized as a provenance folder.
 */
@Immutable
class UnrecognizedKind30104Event(
    id: String,
    pubKey: String,
    createdAt: Long,
    tags: Array<Array<String>>,
    content: String,
    sig: String,
) : BaseAddressableEvent(id, pubKey, createdAt, 30104, tags, content, sig),
    UnrecognizedShape
