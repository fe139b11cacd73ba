/*
 * Checks several Marmot group-chat rules on their own: strict parsing of admin deletion events,
 * poll draft validation, the group picture cipher, which avatar URLs may be fetched, and how
 * custom emoji tags are tied to encrypted attachments. Each case builds its inputs directly, with
 * Event instances made by hand from fixed ids and tags. It checks the accepted form and then a set
 * of near misses that must be refused.
 */
package com.bririria.marmot

import com.bririria.amethyst.commons.ui.screen.loggedIn.chats.marmotGroup.send.PollDraft
import com.bririria.marmot.appComponents.EncryptedMediaV2
import com.bririria.marmot.appComponents.MarmotWebUrl
import com.bririria.marmot.foundation.appEvents.MarmotAdminDeletion
import com.bririria.marmot.foundation.appEvents.MarmotCustomEmoji
import com.bririria.marmot.mip01Groups.MarmotGroupImageCipher
import com.bririria.quartz.nip01Core.core.Event
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class MarmotRulesTest {
    /**
     * A 64-character lowercase hex value, which tags(id) names as the deletion target.
     */
    private val id = "a".repeat(64)

    @Test
    fun adminDeletionParsesOnlyTheExactRemoveDecisionWithOneLowercaseTarget() {
        val tags = MarmotAdminDeletion.tags(id)
        // The event form reads the target only when the kind is MarmotAdminDeletion.KIND; kind 9
        // below gives null.
        assertEquals(id, MarmotAdminDeletion.targetOf(Event("0", "p", 1, MarmotAdminDeletion.KIND, tags, MarmotAdminDeletion.CONTENT, "")))
        // Whitespace and key order in the content do not matter.
        assertEquals(id, MarmotAdminDeletion.targetOf(tags, """{ "action" : "remove", "v" : 1 }"""))
        assertNull(MarmotAdminDeletion.targetOf(Event("0", "p", 1, 9, tags, MarmotAdminDeletion.CONTENT, "")))
        // Each of these differs from the exact decision by a value type, an extra or repeated key,
        // another action, a wrapped value or broken JSON, and each must give null.
        listOf(
            """{"v":"1","action":"remove"}""",
            """{"v":1,"action":"remove","x":0}""",
            """{"v":1,"v":1,"action":"remove"}""",
            """{"v":1,"action":"hide"}""",
            """{"v":1,"action":["remove"]}""",
            """[1]""",
            """{"v":1,""",
        ).forEach { assertNull(MarmotAdminDeletion.targetOf(tags, it), it) }
        // Two targets, an uppercase id or an e tag with no value all give null.
        assertNull(MarmotAdminDeletion.targetOf(arrayOf(arrayOf("e", id), arrayOf("e", "b".repeat(64))), MarmotAdminDeletion.CONTENT))
        assertNull(MarmotAdminDeletion.targetOf(arrayOf(arrayOf("e", id.uppercase())), MarmotAdminDeletion.CONTENT))
        assertNull(MarmotAdminDeletion.targetOf(arrayOf(arrayOf("e")), MarmotAdminDeletion.CONTENT))
    }

    @Test
    fun pollDraftNeedsAQuestionAndTwoToTenDistinctValidOptions() {
        val draft = PollDraft()
        draft.question.edit { append("Lunch?") }
        draft.options[0].state.edit { append("Pizza") }
        // keepTrailingRow adds a blank row once the last row has text, so filling the first option
        // grows the list to 2.
        draft.keepTrailingRow()
        assertEquals(2, draft.options.size)
        draft.options[1].state.edit { append("pizza") }
        draft.keepTrailingRow()
        assertEquals(3, draft.options.size)
        // Options compare without regard to case, so "pizza" duplicates "Pizza" and the draft is
        // not ready.
        assertTrue(draft.isDuplicate(draft.options[1]))
        assertFalse(draft.isReady)
        draft.options[1].state.edit { replace(0, length, "Soup") }
        assertTrue(draft.isReady)
        // A right-to-left override character makes the option invalid.
        draft.options[1].state.edit { replace(0, length, "So\u202Eup") }
        assertTrue(draft.isInvalid(draft.options[1]))
        assertFalse(draft.isReady)
        draft.remove(draft.options[1])
        assertEquals(2, draft.options.size)
        // After the removal only one filled option and the blank row are left, and the first row
        // cannot be removed.
        assertFalse(draft.canRemove(draft.options[0]))
        // Twelve more options are offered, but the list stops at ten rows.
        repeat(12) {
            draft.options.last().state.edit { append("Option $it") }
            draft.keepTrailingRow()
        }
        assertEquals(10, draft.options.size)
        assertTrue(draft.isReady)
    }

    @Test
    fun groupPictureRoundTripsAndRefusesAnotherKey() {
        val key = ByteArray(32) { it.toByte() }
        val nonce = ByteArray(12) { 7 }
        // A 32-byte key and a 12-byte nonce.
        val sealed = MarmotGroupImageCipher(key, nonce).encrypt("picture".encodeToByteArray())
        assertContentEquals("picture".encodeToByteArray(), MarmotGroupImageCipher(key, nonce).decrypt(sealed))
        // Decrypting with a different key throws instead of returning altered bytes.
        assertFailsWith<Exception> { MarmotGroupImageCipher(ByteArray(32), nonce).decrypt(sealed) }
    }

    @Test
    fun onlyPublicHttpsAvatarUrlsAreContacted() {
        assertTrue(MarmotWebUrl.isSafeToContact("https://example.com/a.png"))
        // Plain http, local or loopback hosts, user info in the URL, .local names and text that
        // does not parse are all refused.
        listOf("http://example.com/a.png", "https://localhost/a.png", "https://127.0.0.1/a.png", "https://user@example.com/a.png", "https://[::1]/a.png", "https://printer.local/a", "not a url")
            .forEach { assertFalse(MarmotWebUrl.isSafeToContact(it), it) }
    }

    @Test
    fun customEmojiKeepsOnlyEmojiTagsBoundToAnEncryptedAttachment() {
        val url = "https://blossom.example/" + "c".repeat(64)
        // The imeta tag declares the attachment's url, type, file name, x and n values and the
        // mip04-v2 version.
        val imeta = arrayOf("imeta", "url $url", "m image/png", "filename party.png", "x " + "d".repeat(64), "n " + "e".repeat(24), "v mip04-v2")
        val tags = arrayOf(imeta, arrayOf("emoji", "party", url), arrayOf("emoji", "stray", "https://elsewhere.example/x.png"))
        val event = Event("0", "p", 1, 9, tags, ":party: :stray:", "")
        // Only the party emoji points at the imeta url, so the stray one, which points elsewhere,
        // is not matched.
        assertEquals(setOf(url), MarmotCustomEmoji.matchedEmojiAttachments(event).keys)
        assertTrue(MarmotCustomEmoji.hasOnlyEmojiAttachments(event))
        // The stray emoji tag is dropped, which leaves the imeta tag and the bound emoji tag.
        assertEquals(listOf("imeta", "emoji"), MarmotCustomEmoji.safeRenderTags(event).map { it[0] })
        // The same tag marked mip04-v1 does not parse as EncryptedMediaV2.
        assertNull(EncryptedMediaV2.parseImetaTagOrNull(imeta.map { if (it == "v mip04-v2") "v mip04-v1" else it }.toTypedArray()))
    }
}
