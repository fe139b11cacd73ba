package com.bririria.amethyst.commons.devtools

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.Event
import kotlinx.collections.immutable.ImmutableList

/**
 * What [EventInspector] found out about one event: whether its id and signature hold, the kind's
 * name and NIP, the anomalies spotted, and the event's JSON and bech32 references to copy.
 */
@Immutable
data class EventInspection(
    val event: Event,
    val source: EventSource,
    val idValid: Boolean,
    /** The id computed from the event's own serialization. */
    val computedId: String,
    val signatureValid: Boolean,
    val kindName: String?,
    val nip: String?,
    val prettyJson: String,
    val issues: ImmutableList<EventIssue>,
    val nevent: String,
    val note: String,
    val npub: String,
)
