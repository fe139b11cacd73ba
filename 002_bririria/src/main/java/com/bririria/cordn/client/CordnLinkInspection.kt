/*
 * Parses and builds group links. of checks a link step by step and answers Invalid with the first
 * reason it finds, or Valid with the gid, an optional coordinator and an exposure built from it.
 * linkFor writes the form that of reads back.
 */
package com.bririria.cordn.client

import com.bririria.quartz.nip01Core.relay.normalizer.RelayUrlNormalizer
import java.net.URLDecoder
import java.net.URLEncoder

/**
 * What a group link says: `cordn:<gid>?c=<coordinator key>&relay=<url>&label=<name>` (the relay
 * may repeat). A link without a coordinator is valid but cannot be followed.
 */
sealed interface CordnLinkInspection {
    data class Ref(
        val gid: String,
    )

    data class Valid(
        val ref: Ref,
        val coordinator: CoordinatorConfig?,
        val exposure: GroupExposure?,
    ) : CordnLinkInspection {
        val isFollowable: Boolean
            get() = coordinator != null
    }

    data class Invalid(
        val reason: String,
    ) : CordnLinkInspection

    companion object {
        /**
         * Both patterns accept lowercase hex only, so uppercase hex is refused.
         */
        private val HEX64 = Regex("[0-9a-f]{64}")
        private val GID = Regex("[0-9a-f]{8,64}")

        fun linkFor(
            gid: String,
            coordinator: CoordinatorConfig,
        ): String =
            buildString {
                append("cordn:").append(gid).append("?c=").append(coordinator.pubKey)
                // Relay urls and the label are URL-encoded so that an & or = inside them cannot
                // split the query; of decodes them again.
                coordinator.relays.forEach { append("&relay=").append(URLEncoder.encode(it.url, Charsets.UTF_8)) }
                coordinator.label?.let { append("&label=").append(URLEncoder.encode(it, Charsets.UTF_8)) }
            }

        fun of(link: String): CordnLinkInspection {
            val text = link.trim().removePrefix("nostr:")
            if (!text.startsWith("cordn:")) return Invalid("a group link starts with cordn:")
            val gid = text.removePrefix("cordn:").substringBefore('?').removePrefix("//")
            if (!GID.matches(gid)) return Invalid("the group id is not hex")
            val params =
                text.substringAfter('?', "").split('&').filter { '=' in it }.map {
                    it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8)
                }
            val key = params.firstOrNull { it.first == "c" }?.second
            if (key != null && !HEX64.matches(key)) return Invalid("the coordinator key is not a hex key")
            // The return inside map leaves of itself, so one relay that fails to normalize makes
            // the whole link Invalid.
            val relays = params.filter { it.first == "relay" }.map { RelayUrlNormalizer.normalizeOrNull(it.second) ?: return Invalid("bad relay: ${it.second}") }
            val coordinator = key?.let { CoordinatorConfig(it, relays, params.firstOrNull { p -> p.first == "label" }?.second) }
            // A link without c gets neither a coordinator nor an exposure.
            val exposure = coordinator?.let { GroupExposure(it.pubKey, 1, joinedFromShareLink = true, publishedKeyPackage = true, encryptionPinned = false) }
            return Valid(Ref(gid), coordinator, exposure)
        }
    }
}
