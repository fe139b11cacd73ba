/*
 * Models the frames a relay sends and parses them from JSON arrays. [Message.fromJson] reads the
 * type from element 0 and builds the matching class from the fixed positions after it.
 */
package com.bririria.quartz.nip01Core.relay.commands.toClient

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.JsonMapper
import com.bririria.quartz.nip01Core.core.OptimizedSerializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/** A frame a relay sends to a client (NIP-01). */
sealed interface Message : OptimizedSerializable {
    /**
     * The frame's type string, the same one [fromJson] matches against element 0.
     */
    fun label(): String

    companion object {
        /**
         * Parses a relay frame. An OK or CLOSED may carry, after the message, the milliseconds to
         * wait before trying again; a frame of an unknown type or shape throws.
         */
        fun fromJson(json: String): Message {
            val array = JsonMapper.jsonInstance.parseToJsonElement(json).jsonArray
            // Throws when index [i] is missing or is not a primitive, so a short frame of a known
            // type throws.
            fun str(i: Int) = array[i].jsonPrimitive.content
            // Absent, non-primitive or non-numeric values give null instead of throwing.
            fun retryAfter(i: Int) = (array.getOrNull(i) as? JsonPrimitive)?.longOrNull
            return when (val type = str(0)) {
                EventMessage.LABEL -> EventMessage(str(1), JsonMapper.toEvent(array[2].jsonObject))
                EoseMessage.LABEL -> EoseMessage(str(1))
                // For example, `["OK","abc",false,"rate-limited: slow",5000]` gives
                // OkMessage("abc", false, "rate-limited: slow", 5000). A frame of only three
                // elements gives an empty message and a null wait.
                OkMessage.LABEL -> OkMessage(str(1), array[2].jsonPrimitive.boolean, if (array.size > 3) str(3) else "", retryAfter(4))
                // The message and the wait are both optional, so `["CLOSED","sub"]` gives an empty
                // message.
                ClosedMessage.LABEL -> ClosedMessage(str(1), if (array.size > 2) str(2) else "", retryAfter(3))
                NoticeMessage.LABEL -> NoticeMessage(str(1))
                AuthMessage.LABEL -> AuthMessage(str(1))
                // A missing `count` field throws. A non-numeric value gives 0.
                CountMessage.LABEL -> CountMessage(str(1), array[2].jsonObject["count"]!!.jsonPrimitive.longOrNull ?: 0L)
                else -> throw IllegalArgumentException("unknown relay message type $type")
            }
        }

        /**
         * Unlike indexing, this returns null past the end, so the optional trailing wait needs no
         * size check.
         */
        private fun JsonArray.getOrNull(i: Int) = if (i < size) get(i) else null
    }
}

/** An event matching the subscription [subId]. */
class EventMessage(
    val subId: String,
    val event: Event,
) : Message {
    override fun label() = LABEL

    companion object {
        const val LABEL = "EVENT"
    }
}

/** The relay has sent all stored events for [subId]; new ones follow live. */
class EoseMessage(
    val subId: String,
) : Message {
    override fun label() = LABEL

    companion object {
        const val LABEL = "EOSE"
    }
}

/** The relay's answer to a published event. */
class OkMessage(
    val eventId: HexKey,
    val success: Boolean,
    val message: String,
    val retryAfterMs: Long? = null,
) : Message {
    override fun label() = LABEL

    companion object {
        const val LABEL = "OK"
    }
}

/** The relay ended the subscription [subId]; [message] says why. */
class ClosedMessage(
    val subId: String,
    val message: String,
    val retryAfterMs: Long? = null,
) : Message {
    override fun label() = LABEL

    companion object {
        const val LABEL = "CLOSED"
    }
}

/**
 * A human-readable relay message that is tied to no subscription.
 */
class NoticeMessage(
    val message: String,
) : Message {
    override fun label() = LABEL

    companion object {
        const val LABEL = "NOTICE"
    }
}

/** A NIP-42 authentication challenge. */
class AuthMessage(
    val challenge: String,
) : Message {
    override fun label() = LABEL

    companion object {
        const val LABEL = "AUTH"
    }
}

/** The answer to the COUNT [queryId] (NIP-45). */
class CountMessage(
    val queryId: String,
    val count: Long,
) : Message {
    override fun label() = LABEL

    companion object {
        const val LABEL = "COUNT"
    }
}
