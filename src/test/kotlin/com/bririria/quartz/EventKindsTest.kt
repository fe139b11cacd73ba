/*
 * Checks how DRSS provenance folder and deletion request events are built, signed and parsed back
 * into their classes. A signer with a fresh key pair signs every template, and record is an
 * address tag for a kind-31985 event used as a folder child. Events go through JSON and
 * Event.fromJson to show that parsing picks the class from both the kind and the tags.
 */
package com.bririria.quartz

import com.bririria.quartz.drss.provenance.DrssProvenanceFolderEvent
import com.bririria.quartz.drss.provenance.UnrecognizedKind30104Event
import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.quartz.nip01Core.tags.aTag.ATag
import com.bririria.quartz.nip09Deletions.DeletionRequestEvent
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue

class EventKindsTest {
    private val signer = NostrSignerInternal(KeyPair())
    private val record = ATag(Address(31985, signer.pubKey, "feed-1"), null)

    @Test
    fun signedAndParsedEventsTakeTheClassOfTheirKindAndShape() {
        // build gives a template; signing it gives the typed folder event, addressed by kind
        // 30104, the signer's key and the d value.
        val folder: DrssProvenanceFolderEvent = runBlocking { signer.sign(DrssProvenanceFolderEvent.build("vault", "Vault", listOf(record), createdAt = 10)) }
        assertEquals(Address(30104, signer.pubKey, "vault"), folder.address())
        assertIs<DrssProvenanceFolderEvent>(Event.fromJson(folder.toJson()))

        // A kind-30104 event pointing at a kind outside the folder's children is not a folder.
        val odd = runBlocking { signer.sign<Event>(10, 30104, arrayOf(arrayOf("d", "x"), arrayOf("a", "1:${signer.pubKey}:")), "") }
        assertIs<UnrecognizedKind30104Event>(Event.fromJson(odd.toJson()))
    }

    @Test
    fun updatesKeepOtherTagsAndListEachChildOnce() {
        val folder: DrssProvenanceFolderEvent = runBlocking { signer.sign(DrssProvenanceFolderEvent.build("vault", "Vault", emptyList(), createdAt = 10)) }
        // addChild returns an unsigned template, so it is signed before it goes into addChild
        // again; adding record a second time keeps a single copy.
        val added = DrssProvenanceFolderEvent.addChild(folder, record, createdAt = 11)
        val again: DrssProvenanceFolderEvent = runBlocking { signer.sign(DrssProvenanceFolderEvent.addChild(runBlocking { signer.sign(added) }, record, 12)) }
        assertEquals(listOf(record.toTag()), again.childAddressIds())
        assertEquals("Vault", again.title())

        val removed = DrssProvenanceFolderEvent.removeChild(again, record.address, createdAt = 13)
        // Removing the only child leaves just the d and title tags.
        assertEquals(listOf("d", "title"), removed.tags.map { it[0] })
    }

    @Test
    fun deletionRequestNamesEventsByIdAndAddressesByKind() {
        val folder: DrssProvenanceFolderEvent = runBlocking { signer.sign(DrssProvenanceFolderEvent.build("vault", "Vault", emptyList(), createdAt = 10)) }
        val deletion = Event.fromJson(runBlocking { signer.sign(DeletionRequestEvent.build(listOf(folder))) }.toJson())
        assertIs<DeletionRequestEvent>(deletion)
        // Events are matched by id, so an address string does not match.
        assertTrue(deletion.deletesAnyEventIn(setOf(folder.id)))
        assertFalse(deletion.deletesAnyEventIn(setOf(record.toTag())))
        // The folder's kind 30104 is the one listed for addresses, not the record's kind 31985.
        assertTrue(deletion.deleteAddressesWithKind(30104))
        assertFalse(deletion.deleteAddressesWithKind(31985))
    }
}
