package com.bririria.amethyst.commons.devtools

import com.bririria.quartz.nip01Core.core.Event
import kotlinx.collections.immutable.ImmutableList

/**
 * One bucket of a [KindVariantCollector]: the events that share its key.
 * [clients] counts the client tags seen in the bucket, most frequent first.
 * [example] keeps the newest matching event.
 */
data class KindVariant(
    val key: String,
    val client: String?,
    val count: Int,
    val authors: Int,
    val clients: ImmutableList<Pair<String?, Int>>,
    val example: Event,
)
