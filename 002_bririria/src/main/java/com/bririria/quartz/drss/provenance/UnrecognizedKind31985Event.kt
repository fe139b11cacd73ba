package com.bririria.quartz.drss.provenance

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.BaseAddressableEvent
import com.bririria.quartz.nip01Core.core.UnrecognizedShape

/**
 * The kind-31985 twin of [UnrecognizedKind30104Event] — a kind-31985 event whose shape
 * is not recognized.
 */
@Immutable
class UnrecognizedKind31985Event(
    id: String,
    pubKey: String,
    createdAt: Long,
    tags: Array<Array<String>>,
    content: String,
    sig: String,
) : BaseAddressableEvent(id, pubKey, createdAt, 31985, tags, content, sig),
    UnrecognizedShape
