/*
 * Checks that `EventInspector.inspect` turns pasted text into an inspection of a signed event or
 * into a typed failure. Input may be bare event JSON or a relay "EVENT" frame, and `source`
 * records which form was found. The inspection reports id and signature validity, a readable kind
 * name, and an ordered list of issues.
 */
package com.bririria.amethyst.commons.devtools

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.quartz.utils.TimeUtils
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

class EventInspectorTest {
    private val signer = NostrSignerInternal(KeyPair())

    /**
     * Signs a kind-1 note with no tags and content "hello" under this test's fresh key pair.
     */
    private fun note(createdAt: Long = TimeUtils.now()): Event =
        signer.signSync(createdAt, 1, emptyArray(), "hello")

    /**
     * Fails unless the result is `Parsed`, then unwraps the inspection.
     */
    private fun parsed(input: String): EventInspection =
        assertIs<EventInspectResult.Parsed>(EventInspector.inspect(input)).inspection

    @Test
    fun signedEventPastedAsJsonOrRelayFrameHasNoIssues() {
        val event = note()
        val fromJson = parsed(event.toJson())
        assertEquals(EventSource.JSON, fromJson.source)
        assertTrue(fromJson.idValid && fromJson.signatureValid)
        assertEquals(emptyList(), fromJson.issues)
        assertEquals("Short text note", fromJson.kindName)

        // The frame is ["EVENT", subscription id, event]; the event inside is extracted and its
        // source is marked RELAY_MESSAGE.
        val fromFrame = parsed("""["EVENT","sub1",${event.toJson()}]""")
        assertEquals(EventSource.RELAY_MESSAGE, fromFrame.source)
        assertEquals(event.id, fromFrame.event.id)
    }

    @Test
    fun tamperedFutureEventOfUnknownKindGetsEveryIssue() {
        // Signed an hour ahead and with kind 39999, which has no known name, so the future-time
        // and unknown-kind issues are both raised.
        val event = signer.signSync<Event>(TimeUtils.now() + 3600, 39999, emptyArray(), "hello")
        // Changed content breaks the id; another event's signature does not sign this id.
        val tampered = Event(event.id, event.pubKey, event.createdAt, event.kind, event.tags, "changed", note().sig)
        val inspection = parsed(tampered.toJson())
        // Issues come in this fixed order: id, signature, time, kind.
        assertEquals(
            listOf(EventIssue.ID_MISMATCH, EventIssue.BAD_SIGNATURE, EventIssue.CREATED_IN_FUTURE, EventIssue.UNKNOWN_KIND),
            inspection.issues,
        )
    }

    @Test
    fun blankAndNonEventInput() {
        assertEquals(EventInspectResult.Empty, EventInspector.inspect("   "))
        // A REQ frame is valid JSON but carries no event, so it is unparseable like broken JSON.
        assertIs<EventInspectResult.Unparseable>(EventInspector.inspect("""["REQ","sub1",{}]"""))
        assertIs<EventInspectResult.Unparseable>(EventInspector.inspect("{not json"))
    }
}
