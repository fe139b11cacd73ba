/*
 * Adds KiteWriter routines that write NIP-01 relay frames, filters and unsigned events token by
 * token. A frame is an array opened by frameStart with its label. Each later element is preceded
 * by a raw comma and the array is closed with a raw bracket, so the order of calls is the JSON
 * order. message and command serve the two directions, and both reuse filter and eventObject for
 * their nested objects.
 */
package com.bririria.quartz.nip01Core.kite

import com.bririria.quartz.nip01Core.relay.commands.toClient.AuthMessage
import com.bririria.quartz.nip01Core.relay.commands.toClient.ClosedMessage
import com.bririria.quartz.nip01Core.relay.commands.toClient.CountMessage
import com.bririria.quartz.nip01Core.relay.commands.toClient.EoseMessage
import com.bririria.quartz.nip01Core.relay.commands.toClient.EventMessage
import com.bririria.quartz.nip01Core.relay.commands.toClient.Message
import com.bririria.quartz.nip01Core.relay.commands.toClient.NoticeMessage
import com.bririria.quartz.nip01Core.relay.commands.toClient.OkMessage
import com.bririria.quartz.nip01Core.relay.commands.toRelay.AuthCmd
import com.bririria.quartz.nip01Core.relay.commands.toRelay.CloseCmd
import com.bririria.quartz.nip01Core.relay.commands.toRelay.Command
import com.bririria.quartz.nip01Core.relay.commands.toRelay.CountCmd
import com.bririria.quartz.nip01Core.relay.commands.toRelay.EventCmd
import com.bririria.quartz.nip01Core.relay.commands.toRelay.ReqCmd
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip59Giftwrap.rumors.Rumor

/** Writes [filter] as a NIP-01 filter object, set fields only. */
internal fun KiteWriter.filter(filter: Filter) {
    objectStart()
    // Fields are written only when non-null, so an empty Filter becomes {}. An empty but non-null
    // list is still written, as "ids":[].
    filter.ids?.let {
        field("ids")
        strings(it)
    }
    filter.authors?.let {
        field("authors")
        strings(it)
    }
    filter.kinds?.let {
        field("kinds")
        numbers(it)
    }
    // Each tag filter key gets a '#' in front: a tags entry "e" with values [x] is written as
    // "#e":[x].
    filter.tags?.forEach { (name, values) ->
        fieldPrefixed('#', name)
        strings(values)
    }
    filter.since?.let {
        field("since")
        number(it)
    }
    filter.until?.let {
        field("until")
        number(it)
    }
    filter.limit?.let {
        field("limit")
        number(it)
    }
    filter.search?.let {
        field("search")
        string(it)
    }
    objectEnd()
}

private fun KiteWriter.frameStart(label: String) {
    raw('[')
    string(label)
}

/** Writes a relay frame; false for a message type without a serializer here. */
internal fun KiteWriter.message(message: Message): Boolean {
    frameStart(message.label())
    raw(',')
    when (message) {
        is EventMessage -> {
            string(message.subId)
            raw(',')
            eventObject(message.event)
        }
        is EoseMessage -> string(message.subId)
        is OkMessage -> {
            string(message.eventId)
            raw(',')
            bool(message.success)
            raw(',')
            string(message.message)
        }
        is ClosedMessage -> {
            string(message.subId)
            raw(',')
            string(message.message)
        }
        is NoticeMessage -> string(message.message)
        is AuthMessage -> string(message.challenge)
        is CountMessage -> {
            string(message.queryId)
            // The count object is written as raw text around the number, giving for example
            // [label,"q1",{"count":3}].
            raw(",{\"count\":")
            number(message.count)
            raw('}')
        }
    }
    raw(']')
    return true
}

/** Writes a client frame; false for a command type without a serializer here. */
internal fun KiteWriter.command(command: Command): Boolean {
    frameStart(command.label())
    raw(',')
    when (command) {
        is EventCmd -> eventObject(command.event)
        is AuthCmd -> eventObject(command.event)
        is CloseCmd -> string(command.subId)
        is ReqCmd -> {
            string(command.subId)
            // Each filter is its own array element after the subscription id. Two filters give
            // [label,"sub",{...},{...}], and no filters give [label,"sub"].
            command.filters.forEach {
                raw(',')
                filter(it)
            }
        }
        is CountCmd -> {
            string(command.queryId)
            command.filters.forEach {
                raw(',')
                filter(it)
            }
        }
    }
    raw(']')
    return true
}

/** Writes an unsigned event: the event fields without `sig`. */
internal fun KiteWriter.rumor(rumor: Rumor) {
    objectStart()
    // id is optional on a rumor and omitted when null, while sig is never written. The remaining
    // fields follow the NIP-01 order.
    rumor.id?.let {
        field("id")
        string(it)
    }
    field("pubkey")
    string(rumor.pubKey)
    field("created_at")
    number(rumor.createdAt)
    field("kind")
    number(rumor.kind)
    field("tags")
    tagArray(rumor.tags)
    field("content")
    string(rumor.content)
    objectEnd()
}
