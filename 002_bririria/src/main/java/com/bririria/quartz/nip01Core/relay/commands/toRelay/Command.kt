/*
 * Models the frames a client sends and parses them back from JSON arrays. [Command.fromJson] reads
 * the type from element 0, and subscription commands take every element from index 2 onward as a
 * filter.
 */
package com.bririria.quartz.nip01Core.relay.commands.toRelay

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.JsonMapper
import com.bririria.quartz.nip01Core.core.OptimizedSerializable
import com.bririria.quartz.nip01Core.relay.filters.Filter
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** A frame a client sends to a relay (NIP-01). */
sealed interface Command : OptimizedSerializable {
    /**
     * The frame's type string, matched by [fromJson] against element 0.
     */
    fun label(): String

    companion object {
        /** Parses a client frame; a frame of an unknown type or shape throws. */
        fun fromJson(json: String): Command {
            val array = JsonMapper.jsonInstance.parseToJsonElement(json).jsonArray
            // For example, `["REQ","s",{"kinds":[1]},{"limit":5}]` gives two filters. A REQ with
            // no filters gives an empty list.
            fun filters() = array.drop(2).map { Filter.fromJson(it.jsonObject) }
            return when (val type = array[0].jsonPrimitive.content) {
                EventCmd.LABEL -> EventCmd(JsonMapper.toEvent(array[1].jsonObject))
                // A subscription id that is not a JSON primitive throws.
                ReqCmd.LABEL -> ReqCmd(array[1].jsonPrimitive.content, filters())
                CountCmd.LABEL -> CountCmd(array[1].jsonPrimitive.content, filters())
                CloseCmd.LABEL -> CloseCmd(array[1].jsonPrimitive.content)
                // Parsed like [EventCmd], with the signed event at element 1.
                AuthCmd.LABEL -> AuthCmd(JsonMapper.toEvent(array[1].jsonObject))
                else -> throw IllegalArgumentException("unknown client command type $type")
            }
        }
    }
}

/** Publishes [event]. */
class EventCmd(
    val event: Event,
) : Command {
    override fun label() = LABEL

    companion object {
        const val LABEL = "EVENT"
    }
}

/** Opens the subscription [subId] for events matching any of [filters]. */
class ReqCmd(
    val subId: String,
    val filters: List<Filter>,
) : Command {
    override fun label() = LABEL

    companion object {
        const val LABEL = "REQ"
    }
}

/** Asks how many events match [filters] (NIP-45). */
class CountCmd(
    val queryId: String,
    val filters: List<Filter>,
) : Command {
    override fun label() = LABEL

    companion object {
        const val LABEL = "COUNT"
    }
}

/** Ends the subscription [subId]. */
class CloseCmd(
    val subId: String,
) : Command {
    override fun label() = LABEL

    companion object {
        const val LABEL = "CLOSE"
    }
}

/** Answers a NIP-42 challenge with a signed kind-22242 event. */
class AuthCmd(
    val event: Event,
) : Command {
    override fun label() = LABEL

    companion object {
        const val LABEL = "AUTH"
    }
}
