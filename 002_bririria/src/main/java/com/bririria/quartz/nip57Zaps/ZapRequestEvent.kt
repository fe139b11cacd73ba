/*
 * Reads a zap request's targets and anonymity from its tags. Every list reader goes through
 * values, which keeps the non-blank second element of each tag with the given name, in tag order.
 */
package com.bririria.quartz.nip57Zaps

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArray

/**
 * A zap request (NIP-57, kind 9734): who is zapped (`p`), the event (`e`) or address (`a`) the
 * zap is for. An `anon` tag marks an anonymous zap; with a value, the value is the private-zap
 * message encrypted for the recipient.
 */
@Immutable
class ZapRequestEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : Event(id, pubKey, createdAt, KIND, tags, content, sig) {
    fun zappedAuthor(): List<HexKey> = values("p")

    fun zappedPost(): List<HexKey> = values("e")

    fun zappedAddresses(): List<String> = values("a")

    /**
     * True for any `anon` tag, with or without a value, so it also holds for private zaps.
     */
    fun hasAnonTag(): Boolean = tags.any { it.isNotEmpty() && it[0] == "anon" }

    /**
     * Only a non-blank value counts, so `["anon", ""]` is anonymous but not private.
     */
    fun isPrivateZap(): Boolean = tags.any { it.size > 1 && it[0] == "anon" && it[1].isNotBlank() }

    private fun values(name: String): List<String> = tags.mapNotNull { t -> t.getOrNull(1)?.takeIf { t[0] == name && it.isNotBlank() } }

    companion object {
        const val KIND = 9734
    }
}
