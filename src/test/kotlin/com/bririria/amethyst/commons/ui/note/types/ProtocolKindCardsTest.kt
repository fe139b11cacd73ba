/*
 * Pins how protocol-level event kinds are routed and drawn: rendererFor must pick a dedicated
 * NoteRenderer for each listed kind, the cards drawn through NoteCompose must show the key facts
 * from their tags, and MlsCiphersuite.fromCode must map hex codes to suites. Events are signed
 * with one random key and parsed back from JSON. For the UI test they are also consumed into the
 * shared LocalCache before their notes are looked up and rendered in one column.
 */
package com.bririria.amethyst.commons.ui.note.types

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertCountEquals
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.amethyst.commons.ui.navigation.navs.EmptyNav
import com.bririria.amethyst.commons.ui.note.NoteCompose
import com.bririria.amethyst.commons.ui.note.NoteRenderer
import com.bririria.amethyst.commons.ui.note.rendererFor
import com.bririria.amethyst.commons.viewmodels.mockAccountViewModel
import com.bririria.marmot.mip01Groups.MlsCiphersuite
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.testing.runUiTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

@OptIn(ExperimentalTestApi::class)
class ProtocolKindCardsTest {
    private val author = NostrSignerInternal(KeyPair())

    private fun event(
        kind: Int,
        content: String,
        vararg tags: Array<String>,
    ): Event = Event.fromJson(author.signSync<Event>(1_700_000_000, kind, arrayOf(*tags), content).toJson())

    /**
     * A p tag whose value has the 64-hex-character shape of a public key, reused by the zap
     * events.
     */
    private val p = arrayOf("p", "b".repeat(64))

    @Test
    fun eachProtocolKindTakesItsOwnRenderer() {
        // Each event carries just the tags its kind needs in order to be recognised: the map key
        // is the event, and the value is the renderer that rendererFor must return for it.
        val expected =
            mapOf(
                event(9734, "", p) to NoteRenderer.ZapRequest,
                event(9737, "", p, arrayOf("amount", "21000")) to NoteRenderer.Bolt12ZapIntent,
                event(13194, "pay_invoice") to NoteRenderer.NwcInfo,
                event(443, "", arrayOf("mls_ciphersuite", "0x0001")) to NoteRenderer.MarmotKeyPackage,
                event(7374, "") to NoteRenderer.CashuMintQuote,
                event(7376, "") to NoteRenderer.CashuSpendingHistory,
                event(10044, "", arrayOf("n", "c".repeat(64))) to NoteRenderer.EncryptionKeyList,
                event(4454, "", arrayOf("client", "Laptop")) to NoteRenderer.EncryptionKeyRequest,
                event(10050, "", arrayOf("relay", "wss://inbox.example/")) to NoteRenderer.DmRelayList,
            )
        // The kind goes into the failure message, so a wrong routing names the kind that failed.
        expected.forEach { (ev, renderer) -> assertEquals(renderer, rendererFor(ev), "kind ${ev.kind}") }
    }

    @Test
    fun cardsShowTheirFactsAndAZapUnderOneSatShowsNoAmount() =
        runUiTest {
            val events =
                listOf(
                    event(9734, "for the article", p, arrayOf("amount", "21000")),
                    event(9734, "tiny zap", p, arrayOf("amount", "999")),
                    event(443, "", arrayOf("mls_ciphersuite", "0x0003"), arrayOf("mls_protocol_version", "1.0"), arrayOf("relays", "wss://kp.example"), arrayOf("client", "Chatter")),
                    event(10050, "", arrayOf("relay", "wss://inbox.example/"), arrayOf("relay", "wss://dm.example")),
                    event(4454, "", arrayOf("client", "Laptop"), arrayOf("code", "7319")),
                )
            val notes =
                events.map { ev ->
                    LocalCache.justConsume(ev, null, true)
                    // Addressable kinds are found by their address and the rest by event id; the
                    // !! fails the test when consuming did not store the note.
                    LocalCache.addressOf(ev)?.let { LocalCache.getAddressableNoteIfExists(it) } ?: LocalCache.getNoteIfExists(ev.id)!!
                }
            val accountViewModel = mockAccountViewModel()
            setContent { Column { notes.forEach { NoteCompose(it, accountViewModel, EmptyNav()) } } }

            onNodeWithText("21").assertExists()
            onNodeWithText("tiny zap").assertExists()
            // No node reads exactly 0, so the 999 amount is not rounded down to a zero figure.
            onAllNodesWithText("0").assertCountEquals(0)
            // The card spells out suite 0x0003 by its parts, joined with middle dots.
            onNodeWithText("X25519 · ChaCha20-Poly1305 · Ed25519").assertExists()
            // A substring match, because this text is only part of the line and the client name
            // and MLS version are joined by a dot with two spaces on each side.
            onNodeWithText("Chatter  ·  MLS 1.0", substring = true).assertExists()
            onNodeWithText("kp.example").assertExists()
            onNodeWithText("inbox.example").assertExists()
            onNodeWithText("dm.example").assertExists()
            onNodeWithText("7319").assertExists()
        }

    @Test
    fun ciphersuiteCodesFollowTheRegistry() {
        // fromCode reads a hex string: 0x0001 and 0x0007 map to suites, while 0x0008 and text that
        // is not hex both give null.
        assertEquals(MlsCiphersuite.MLS_128_DHKEMX25519_AES128GCM_SHA256_ED25519, MlsCiphersuite.fromCode("0x0001"))
        assertEquals(MlsCiphersuite.MLS_256_DHKEMP384_AES256GCM_SHA384_P384, MlsCiphersuite.fromCode("0x0007"))
        assertNull(MlsCiphersuite.fromCode("0x0008"))
        assertNull(MlsCiphersuite.fromCode("suite"))
    }
}
