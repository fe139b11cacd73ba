/*
 * Wraps a relay address already normalised by [RelayUrlNormalizer]. Equality, ordering and hashing
 * use only the string.
 */
package com.bririria.quartz.nip01Core.relay.normalizer

import androidx.compose.runtime.Immutable

/**
 * A relay address in the one form [RelayUrlNormalizer] gives, so two spellings of the same relay
 * compare equal: `wss://host[:port]/path`.
 */
@Immutable
data class NormalizedRelayUrl(
    val url: String,
) : Comparable<NormalizedRelayUrl> {
    /**
     * Ordering is plain string order, so the scheme sorts first.
     */
    override fun compareTo(other: NormalizedRelayUrl): Int = url.compareTo(other.url)

    override fun toString(): String = url
}

/** The relay address as people read it: no scheme and no trailing slash. */
fun NormalizedRelayUrl.displayUrl(): String = url.substringAfter("://").removeSuffix("/")
