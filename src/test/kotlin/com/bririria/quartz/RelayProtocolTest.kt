/*
 * Checks the relay protocol pieces that need no network: normalizing relay URLs, matching a Filter
 * against an event field by field, and writing and reading REQ and OK frames as JSON. Events here
 * are built directly rather than signed, so matching is shown to work from the event's fields
 * alone.
 */
package com.bririria.quartz

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.kite.KiteWriter
import com.bririria.quartz.nip01Core.relay.commands.toClient.MachineReadablePrefix
import com.bririria.quartz.nip01Core.relay.commands.toClient.Message
import com.bririria.quartz.nip01Core.relay.commands.toClient.OkMessage
import com.bririria.quartz.nip01Core.relay.commands.toRelay.Command
import com.bririria.quartz.nip01Core.relay.commands.toRelay.ReqCmd
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.relay.normalizer.RelayUrlNormalizer
import com.bririria.quartz.nip01Core.relay.normalizer.displayUrl
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

class RelayProtocolTest {
    private val a = "a".repeat(64)

    /**
     * The defaults satisfy every condition of the filter below, so each failing case changes one
     * argument to break exactly one condition.
     */
    private fun event(
        kind: Int = 1,
        createdAt: Long = 100,
        tags: Array<Array<String>> = arrayOf(arrayOf("p", a)),
    ) = Event("0".repeat(64), a, createdAt, kind, tags, "Hello Nostr", "0".repeat(128))

    @Test
    fun relayUrlsAreNormalized() {
        // Surrounding spaces are trimmed, the host is lowercased, a missing scheme becomes wss and
        // an empty path becomes "/".
        assertEquals("wss://relay.example.com/", RelayUrlNormalizer.normalizeOrNull(" Relay.Example.COM ")?.url)
        // https maps to wss, the default port 443 and the fragment are dropped, and a non-empty
        // path is kept without a trailing slash.
        assertEquals("wss://relay.example.com/nostr", RelayUrlNormalizer.normalizeOrNull("https://relay.example.com:443/nostr#x")?.url)
        // The ws scheme and a non-default port are kept.
        assertEquals("ws://localhost:7777/", RelayUrlNormalizer.normalizeOrNull("ws://localhost:7777")?.url)
        // displayUrl drops the scheme and the trailing slash.
        assertEquals("relay.example.com", RelayUrlNormalizer.normalizeOrNull("wss://relay.example.com")?.displayUrl())
        assertNull(RelayUrlNormalizer.normalizeOrNull("ftp://relay.example.com"))
        assertNull(RelayUrlNormalizer.normalizeOrNull("not a url"))
    }

    @Test
    fun filterMatchesEveryFieldThatIsSet() {
        val filter = Filter(authors = listOf(a), kinds = listOf(1, 7), tags = mapOf("p" to listOf(a)), since = 50, until = 150, search = "nostr")
        assertTrue(filter.match(event()))
        // Kind 3 is not among 1 and 7.
        assertFalse(filter.match(event(kind = 3)))
        // until is inclusive at 150, so 151 falls one second past it.
        assertFalse(filter.match(event(createdAt = 151)))
        assertFalse(filter.match(event(tags = arrayOf(arrayOf("e", a)))))
        // search is matched against content regardless of case: "nostr" finds "Hello Nostr",
        // "bitcoin" does not.
        assertFalse(filter.copy(search = "bitcoin").match(event()))
    }

    @Test
    fun framesRoundTripThroughJson() {
        val req = ReqCmd("sub1", listOf(Filter(kinds = listOf(1), tags = mapOf("e" to listOf(a)), limit = 10)))
        val json = KiteWriter.toJsonOrNull(req)!!
        // A tag filter is written under "#" plus the tag name, and unset fields are left out of
        // the object.
        assertEquals("""["REQ","sub1",{"kinds":[1],"#e":["$a"],"limit":10}]""", json)
        val parsed = assertIs<ReqCmd>(Command.fromJson(json))
        assertEquals(req.filters, parsed.filters)

        // The fifth array element is read as a retry delay in milliseconds, and the message text
        // before the colon selects the machine-readable prefix.
        val ok = assertIs<OkMessage>(Message.fromJson("""["OK","$a",false,"rate-limited: slow down",5000]"""))
        assertEquals(5000L, ok.retryAfterMs)
        assertEquals(MachineReadablePrefix.RATE_LIMITED, MachineReadablePrefix.parse(ok.message))
    }
}
