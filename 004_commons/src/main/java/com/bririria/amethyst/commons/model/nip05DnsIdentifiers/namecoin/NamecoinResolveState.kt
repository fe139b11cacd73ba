package com.bririria.amethyst.commons.model.nip05DnsIdentifiers.namecoin

import com.bririria.quartz.nip05DnsIdentifiers.namecoin.NamecoinNostrResult

/**
 * State of a Namecoin name resolution:
 *
 * - [Loading] — a lookup is in flight.
 * - [Resolved] — payload is the captured [NamecoinNostrResult].
 * - [NotFound] — no record was found for the name.
 * - [Error] — the lookup failed; the [Reason] says why.
 */
sealed class NamecoinResolveState {
    /**
     * As a data object, Loading has value equality and a readable toString, so repeated Loading
     * states compare equal.
     */
    data object Loading : NamecoinResolveState()

    data class Resolved(
        val result: NamecoinNostrResult,
    ) : NamecoinResolveState()

    data object NotFound : NamecoinResolveState()

    /**
     * A record that exists but lacks a `nostr` field is reported here as NoNostrField, not as
     * NotFound, so callers can tell a missing name apart from an unusable record.
     */
    data class Error(
        val reason: Reason,
    ) : NamecoinResolveState()

    /**
     * Classification of why a lookup failed.
     */
    sealed interface Reason {
        /**
         * The record exists but doesn't carry a `nostr` field.
         */
        data class NoNostrField(
            val name: String,
        ) : Reason

        /**
         * A `nostr` field was present but its shape didn't match any
         * accepted form.
         */
        data class MalformedRecord(
            val name: String,
            val detail: String,
        ) : Reason

        /**
         * None of the queried servers could be reached.
         */
        data object ServersUnreachable : Reason

        /**
         * The supplied identifier did not parse as a valid Namecoin
         * name.
         */
        data object InvalidIdentifier : Reason

        /** The lookup timed out. */
        data object Timeout : Reason

        /**
         * Any other failure, with an optional message.
         */
        data class Other(
            val message: String?,
        ) : Reason
    }
}
