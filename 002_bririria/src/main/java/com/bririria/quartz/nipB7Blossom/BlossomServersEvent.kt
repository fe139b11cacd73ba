/*
 * Reads and writes kind-10063 server lists; build and servers() both drop duplicate urls and keep
 * the first occurrence, so the trust order survives a round trip, and the list's address is built
 * from kind and key alone.
 */
package com.bririria.quartz.nipB7Blossom

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArray
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.quartz.utils.TimeUtils

/**
 * The user's media servers (kind 10063, replaceable, BUD-03): one `server` tag per Blossom server,
 * most trusted first.
 */
@Immutable
class BlossomServersEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : Event(id, pubKey, createdAt, KIND, tags, content, sig) {
    /** The servers' base URLs, in the list's order. */
    fun servers(): List<String> = tags.filter { it.size >= 2 && it[0] == "server" && it[1].isNotBlank() }.map { it[1] }.distinct()

    companion object {
        const val KIND = 10063

        /** The address of [pubKey]'s server list. */
        fun createAddressTag(pubKey: HexKey): Address = Address(KIND, pubKey)

        // The content is empty and each distinct server becomes one `server` tag in list order;
        // [a, b, a] gives tags for a and b.
        fun build(
            servers: List<String>,
            createdAt: Long = TimeUtils.now(),
        ): EventTemplate<BlossomServersEvent> = eventTemplate(KIND, "", createdAt) { servers.distinct().forEach { add(arrayOf("server", it)) } }
    }
}
