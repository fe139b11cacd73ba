/*
 * Turns pasted text into an inspection of one event. The string entry point trims the input and
 * calls unwrap to get the event and where it came from. It maps the outcome to Empty, Unparseable
 * or Parsed. The event overload then recomputes the id, checks the signature, looks up the kind,
 * collects issues, and builds pretty JSON plus nevent, note and npub references. No mutable state
 * is shared, so calls need no ordering.
 */
package com.bririria.amethyst.commons.devtools

import com.bririria.amethyst.commons.util.toPrettyJson
import com.bririria.quartz.kinds.KindNames
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.crypto.generateId
import com.bririria.quartz.nip01Core.crypto.verifySignature
import com.bririria.quartz.nip01Core.relay.commands.toClient.EventMessage
import com.bririria.quartz.nip01Core.relay.commands.toClient.Message
import com.bririria.quartz.nip01Core.relay.commands.toRelay.Command
import com.bririria.quartz.nip01Core.relay.commands.toRelay.EventCmd
import com.bririria.quartz.nip19Bech32.Nip19Parser
import com.bririria.quartz.nip19Bech32.entities.NEmbed
import com.bririria.quartz.nip19Bech32.entities.NEvent
import com.bririria.quartz.nip19Bech32.entities.NNote
import com.bririria.quartz.nip19Bech32.entities.NPub
import com.bririria.quartz.utils.TimeUtils
import kotlinx.collections.immutable.toImmutableList

/**
 * Turns raw pasted text into [EventInspection]'s, by parsing it, verifying the id /
 * signature, classifying the kind and spotting anomalies.
 *
 * Accepts, auto-detected:
 *  - a bare event JSON object: `{"id": …}`
 *  - a relay → client message: `["EVENT", "subId", {…}]`
 *  - a client → relay command: `["EVENT", {…}]`
 *  - a NIP-19 `nembed1…` bech32 wrapper
 */
object EventInspector {
    /**
     * Allowed clock skew of 900 seconds (15 minutes). For example, with now at 1000, only
     * created_at values above 1900 are flagged.
     */
    private const val FUTURE_SKEW_SECS = 900

    fun inspect(input: String): EventInspectResult {
        val text = input.trim()
        if (text.isEmpty()) return EventInspectResult.Empty

        val unwrapped =
            try {
                unwrap(text)
            } catch (e: Exception) {
                // Any parse exception from unwrap, such as malformed JSON that starts with `{`,
                // becomes Unparseable. The reason falls back from the message to the exception's
                // class name, then to a fixed text.
                return EventInspectResult.Unparseable(e.message ?: e::class.simpleName ?: "parse error")
            }

        // Null means the input was an array in neither EVENT form, or a string that does not parse
        // to an nembed.
        if (unwrapped == null) {
            return EventInspectResult.Unparseable("not an event, an EVENT frame or an nembed")
        }

        val (event, source) = unwrapped
        return EventInspectResult.Parsed(inspect(event, source))
    }

    fun inspect(
        event: Event,
        source: EventSource = EventSource.JSON,
    ): EventInspection {
        val computedId = event.generateId()
        val idValid = computedId == event.id
        // A verifier that throws counts as an invalid signature, so a broken event still yields a
        // full inspection.
        val signatureValid =
            try {
                event.verifySignature()
            } catch (_: Exception) {
                false
            }
        val kindInfo = KindNames.infoFor(event.kind)

        val issues = buildList {
            if (!idValid) add(EventIssue.ID_MISMATCH)
            if (!signatureValid) add(EventIssue.BAD_SIGNATURE)
            // The comparison is strict, so an event dated exactly now + 900 is not flagged.
            if (event.createdAt > TimeUtils.now() + FUTURE_SKEW_SECS) add(EventIssue.CREATED_IN_FUTURE)
            if (kindInfo == null) add(EventIssue.UNKNOWN_KIND)
        }

        // The nevent carries no relay hints, because an empty list is passed.
        return EventInspection(
            event = event,
            source = source,
            idValid = idValid,
            computedId = computedId,
            signatureValid = signatureValid,
            kindName = kindInfo?.name,
            nip = kindInfo?.nip,
            prettyJson = event.toPrettyJson(),
            issues = issues.toImmutableList(),
            nevent = NEvent.create(event.id, event.pubKey, event.kind, emptyList()),
            note = NNote.create(event.id),
            npub = NPub.create(event.pubKey),
        )
    }

    private fun unwrap(input: String): Pair<Event, EventSource>? {
        if (input.startsWith("{")) {
            return Event.fromJson(input) to EventSource.JSON
        }
        if (input.startsWith("[")) {
            // Relay message first (`["EVENT", "subId", {…}]`), then client command (`["EVENT", {…}]`).
            val message = runCatching { Message.fromJson(input) }.getOrNull()
            // Parse failures become null here so the client-command parse can still run. The relay
            // form is tried first.
            if (message is EventMessage) return message.event to EventSource.RELAY_MESSAGE
            val command = runCatching { Command.fromJson(input) }.getOrNull()
            if (command is EventCmd) return command.event to EventSource.CLIENT_COMMAND
            return null
        }

        // Only an nembed entity is accepted. A failed parse or any other bech32 entity returns
        // null.
        val embed = Nip19Parser.uriToRoute(input)?.entity as? NEmbed ?: return null
        return embed.event to EventSource.NEMBED
    }
}
