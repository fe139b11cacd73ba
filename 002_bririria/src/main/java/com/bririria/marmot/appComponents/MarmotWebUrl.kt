/*
 * Vets a URL from another group member before the app fetches it. The URL is parsed with
 * java.net.URI, and any parse failure means false.
 */
package com.bririria.marmot.appComponents

import java.net.URI

/** Rules for web URLs that group members hand each other. */
object MarmotWebUrl {
    /**
     * True for an `https` URL with a public host name: no user info, no IP literal, no local or
     * single-label host, so that showing a group's picture contacts no machine of the viewer's network.
     */
    fun isSafeToContact(raw: String): Boolean {
        val uri = runCatching { URI(raw) }.getOrNull() ?: return false
        if (!uri.scheme.equals("https", ignoreCase = true) || uri.rawUserInfo != null) return false
        val host = uri.host?.lowercase()?.trimEnd('.') ?: return false
        if ('.' !in host || host.startsWith('[') || host.all { it.isDigit() || it == '.' }) return false
        return host != "localhost" && !host.endsWith(".localhost") && !host.endsWith(".local") && !host.endsWith(".internal")
    }
}
