/*
 * Recognises the standard reason codes at the start of relay refusals. [BasicRelayClient] uses
 * them to hold `auth-required:` refusals.
 */
package com.bririria.quartz.nip01Core.relay.commands.toClient

/**
 * The standard prefixes (NIP-01) that start the message of a refusing OK or CLOSED, as in
 * `"rate-limited: slow down"`.
 */
enum class MachineReadablePrefix(
    val code: String,
) {
    DUPLICATE("duplicate"),
    POW("pow"),
    BLOCKED("blocked"),
    RATE_LIMITED("rate-limited"),
    INVALID("invalid"),
    RESTRICTED("restricted"),
    MUTE("mute"),
    ERROR("error"),
    AUTH_REQUIRED("auth-required"),
    ;

    companion object {
        /** The prefix that [message] starts with (before its first `:`), or null. */
        fun parse(message: String): MachineReadablePrefix? {
            val colon = message.indexOf(':')
            // A message with no colon, or one starting with a colon, has no prefix.
            if (colon <= 0) return null
            val code = message.substring(0, colon).trim()
            // Matching is exact after trimming: " pow : x" gives POW, "Blocked: x" and "unknown:
            // x" give null.
            return entries.firstOrNull { it.code == code }
        }
    }
}
