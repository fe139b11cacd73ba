/*
 * Serializable, immutable reference holding an optional slug and uuid; each field becomes null
 * when omitted.
 */
package com.bririria.quartz.experimental.decentralizedLists.concepts

import androidx.compose.runtime.Immutable
import kotlinx.serialization.Serializable

@Serializable
@Immutable
data class NodeRef(
    val slug: String? = null,
    val uuid: String? = null,
)
