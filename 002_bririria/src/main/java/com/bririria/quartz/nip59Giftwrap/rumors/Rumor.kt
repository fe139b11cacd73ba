package com.bririria.quartz.nip59Giftwrap.rumors

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.OptimizedSerializable
import com.bririria.quartz.nip01Core.core.TagArray

/** An unsigned event (NIP-59): what a seal carries, so it can be shown but not republished. */
@Immutable
class Rumor(
    val id: HexKey?,
    val pubKey: HexKey,
    val createdAt: Long,
    val kind: Int,
    val tags: TagArray,
    val content: String,
) : OptimizedSerializable
