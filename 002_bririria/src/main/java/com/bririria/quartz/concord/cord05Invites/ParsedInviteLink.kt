/*
 * Turns an invite link into the signer's key, the token and the relays, and back again. parse
 * rejects anything malformed by returning null. toLink writes the same shape again.
 */
package com.bririria.quartz.concord.cord05Invites

import com.bririria.quartz.nip01Core.core.HexKey

/**
 * An invite link taken apart: `concord:invite/<link signer pubkey>#t=<token>&r=<relay>&r=…`. The
 * signer's key names the bundle's author on the relays; the [fragment] (never sent to a relay)
 * holds the token that opens the bundle and the relays that keep it.
 */
data class ParsedInviteLink(
    val linkSignerPubKey: HexKey,
    val fragment: Fragment,
) {
    data class Fragment(
        val token: HexKey,
        val relays: List<String>,
    )

    /**
     * Each relay is URL-encoded into its own "&r=" parameter, so its ':' and '/' become percent
     * escapes, and parse decodes them. The token is written raw, since parse accepts only
     * lowercase hex for it.
     */
    fun toLink(): String =
        PREFIX + linkSignerPubKey + "#t=" + fragment.token +
            fragment.relays.joinToString("") { "&r=" + java.net.URLEncoder.encode(it, Charsets.UTF_8) }

    companion object {
        const val PREFIX = "concord:invite/"
        /**
         * Exactly 64 lowercase hex characters; uppercase hex does not match.
         */
        private val HEX64 = Regex("^[0-9a-f]{64}$")

        /** The parts of [link], or null when it is not a well-formed invite link. */
        fun parse(link: String): ParsedInviteLink? {
            val text = link.trim()
            if (!text.startsWith(PREFIX)) return null
            val signer = text.removePrefix(PREFIX).substringBefore('#')
            // The signer must be 64 lowercase hex characters, and a '#' must be present, because
            // the token lives only in the fragment.
            if (!HEX64.matches(signer) || '#' !in text) return null
            val params =
                text.substringAfter('#').split('&').filter { it.isNotEmpty() }.map {
                    // The key is the text before the first '=', and the value is the decoded text
                    // after it. A part with no '=' gets an empty value. URLDecoder also turns '+'
                    // into a space.
                    it.substringBefore('=') to java.net.URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
                }
            // Exactly one `t` parameter is allowed; none or two of them both give null.
            val token = params.singleOrNull { it.first == "t" }?.second ?: return null
            if (!HEX64.matches(token)) return null
            val relays = params.filter { it.first == "r" }.map { it.second }
            if (relays.any { !it.startsWith("ws://") && !it.startsWith("wss://") }) return null
            return ParsedInviteLink(signer, Fragment(token, relays))
        }
    }
}
