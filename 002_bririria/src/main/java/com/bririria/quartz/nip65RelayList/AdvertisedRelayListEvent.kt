/*
 * Reads and writes a user's relay list, in which each `r` tag names a relay and may mark it for
 * reading or writing only. relays parses the tags into normalized URLs, each with a Type.
 * readRelays and writeRelays filter that list, and a BOTH entry appears in both. build writes the
 * same tag shape back into an event template.
 */
package com.bririria.quartz.nip65RelayList

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArray
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.nip01Core.relay.normalizer.RelayUrlNormalizer
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.quartz.utils.TimeUtils

/**
 * The user's relay list (kind 10002, replaceable, NIP-65): `["r", url, "read"|"write"]`; a tag
 * without a marker is both read and write.
 */
@Immutable
class AdvertisedRelayListEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : Event(id, pubKey, createdAt, KIND, tags, content, sig) {
    /**
     * code is the tag's third entry. BOTH has none, so a two-entry tag reads back as BOTH.
     */
    enum class Type(
        val code: String?,
    ) {
        BOTH(null),
        READ("read"),
        WRITE("write"),
    }

    class AdvertisedRelayInfo(
        val relayUrl: NormalizedRelayUrl,
        val type: Type,
    )

    /**
     * Tags that are not `r`, have no URL, or whose URL fails to normalize are skipped. A missing
     * or unrecognized marker, such as `inbox`, gives BOTH.
     */
    fun relays(): List<AdvertisedRelayInfo> =
        tags.mapNotNull { tag ->
            if (tag.size < 2 || tag[0] != "r") return@mapNotNull null
            val url = RelayUrlNormalizer.normalizeOrNull(tag[1]) ?: return@mapNotNull null
            val type = Type.entries.firstOrNull { it.code == tag.getOrNull(2) } ?: Type.BOTH
            AdvertisedRelayInfo(url, type)
        }

    /** The relays where this user reads (their inbox). */
    fun readRelays(): List<NormalizedRelayUrl> = relays().filter { it.type != Type.WRITE }.map { it.relayUrl }.distinct()

    /** The relays where this user publishes (their outbox). */
    fun writeRelays(): List<NormalizedRelayUrl> = relays().filter { it.type != Type.READ }.map { it.relayUrl }.distinct()

    companion object {
        const val KIND = 10002

        fun build(
            relays: List<AdvertisedRelayInfo>,
            createdAt: Long = TimeUtils.now(),
        ): EventTemplate<AdvertisedRelayListEvent> =
            eventTemplate(KIND, "", createdAt) {
                // listOfNotNull drops BOTH's null code, so such a relay is written as a two-entry
                // tag, which relays reads back as BOTH.
                relays.forEach { info -> add(listOfNotNull("r", info.relayUrl.url, info.type.code).toTypedArray()) }
            }
    }
}
