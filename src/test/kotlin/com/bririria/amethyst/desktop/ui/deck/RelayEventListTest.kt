/*
 * Checks that RelayEventList keeps one event per address, the newest by created_at, whatever the
 * order they arrive in. Three versions of room-1 arrive at times 10, 20 and then 15, plus "other"
 * at 5. Only room-1 at 20 ("Evening") survives, listed before "Other room", newest first.
 */
package com.bririria.amethyst.desktop.ui.deck

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.relay.normalizer.RelayUrlNormalizer
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import kotlin.test.Test
import kotlin.test.assertEquals

class RelayEventListTest {
    @Test
    fun aColumnShowsEachAddressOnceInItsNewestVersion() {
        val signer = NostrSignerInternal(KeyPair())
        val relay = RelayUrlNormalizer.normalizeOrNull("ws://127.0.0.1:1")!!

        fun room(
            at: Long,
            d: String,
            name: String,
        ) = Event.fromJson(signer.signSync<Event>(at, 30312, arrayOf(arrayOf("d", d), arrayOf("room", name)), "").toJson())
        val list = RelayEventList(limit = 10)
        val other = room(5, "other", "Other room")
        // Noon at 15 arrives after Evening at 20 and must not replace it, since it is older.
        listOf(room(10, "room-1", "Morning"), other, room(20, "room-1", "Evening"), room(15, "room-1", "Noon")).forEach { list.onEvent(relay, it, true) }
        assertEquals(listOf("Evening", "Other room"), list.events.value.map { ev -> ev.tags.first { it[0] == "room" }[1] })
    }
}
