/*
 * Tests LocalCache and related model rules. It covers how profile JSON is parsed and named, and
 * that replaceable events keep only their newest valid version. It also covers deletions, which
 * only remove their author's own events and then keep them out. Mute lists are turned into
 * LiveHiddenUsers, which hides notes by muted authors or words. Events are signed in the test and
 * fed through justConsume, whose boolean result says whether the cache took them.
 */
package com.bririria.amethyst.commons.model

import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.metadata.MetadataEvent
import com.bririria.quartz.nip01Core.metadata.UserMetadata
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.quartz.nip09Deletions.DeletionRequestEvent
import com.bririria.quartz.nip10Notes.TextNoteEvent
import com.bririria.quartz.nip51Lists.muteList.MuteListEvent
import com.bririria.quartz.nip01Core.core.Event
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class LocalCacheRulesTest {
    private val alice = NostrSignerInternal(KeyPair())
    private val bob = NostrSignerInternal(KeyPair())

    @Test
    fun profileJsonGivesTheBestDisplayName() {
        // The numeric about is ignored and parses as null, while lud16 is what lnAddress returns.
        val full = UserMetadata.parse("""{"name":"alice","display_name":"Alice A.","picture":"https://x/a.png","lud16":"a@x.org","about":7}""")!!
        assertEquals("Alice A.", full.bestName())
        assertEquals("https://x/a.png", full.picture)
        assertEquals("a@x.org", full.lnAddress())
        assertNull(full.about)
        // A blank display_name falls back to name.
        assertEquals("alice", UserMetadata.parse("""{"name":"alice","display_name":"  "}""")!!.bestName())
        assertNull(UserMetadata.parse("not json"))
        // toJson round-trips to an equal UserMetadata.
        assertEquals(full, UserMetadata.parse(full.toJson()))

        val cache = LocalCache()
        val user = cache.getOrCreateUser(alice.pubKey)
        // Before any metadata is consumed, the best name comes from the npub form of the key.
        assertTrue(user.toBestDisplayName().startsWith("npub1"))
        // The same User object picks up the name once its metadata event is consumed.
        cache.justConsume(alice.signSync<MetadataEvent>(10, 0, emptyArray(), """{"name":"alice"}"""), null, false)
        assertEquals("alice", user.toBestDisplayName())
    }

    @Test
    fun replaceableEventsKeepOnlyTheNewestVersion() {
        val cache = LocalCache()
        val newer = alice.signSync<MetadataEvent>(200, 0, emptyArray(), """{"name":"new"}""")
        val older = alice.signSync<MetadataEvent>(100, 0, emptyArray(), """{"name":"old"}""")
        assertTrue(cache.justConsume(newer, null, false))
        // An older version of the same replaceable event is refused once a newer one is held.
        assertFalse(cache.justConsume(older, null, false))
        assertEquals("new", cache.getOrCreateUser(alice.pubKey).toBestDisplayName())
        assertEquals(newer, cache.getAddressableNoteIfExists(Address(0, alice.pubKey, ""))?.event)

        // The forged event keeps the old id and signature but changes the time and content. Its id
        // no longer matches what NIP-01 hashes, so even its later time does not make the cache
        // take it.
        val forged = Event(older.id, older.pubKey, 300, 0, older.tags, """{"name":"forged"}""", older.sig)
        assertFalse(cache.justConsume(forged, null, false))
        assertEquals("new", cache.getOrCreateUser(alice.pubKey).toBestDisplayName())
    }

    @Test
    fun deletionsRemoveOnlyTheirAuthorsEventsAndKeepThemOut() {
        val cache = LocalCache()
        val mine = alice.signSync<TextNoteEvent>(100, 1, emptyArray(), "mine")
        val theirs = bob.signSync<TextNoteEvent>(100, 1, emptyArray(), "theirs")
        cache.justConsume(mine, null, false)
        cache.justConsume(theirs, null, false)
        // Alice's deletion names both notes, but only her own is removed.
        val deletion = alice.signSync<DeletionRequestEvent>(150, DeletionRequestEvent.KIND, DeletionRequestEvent.build(listOf(mine, theirs)).tags, "")
        cache.justConsume(deletion, null, false)

        assertNull(cache.getNoteIfExists(mine.id))
        assertTrue(cache.hasBeenDeleted(mine))
        assertEquals("theirs", cache.getNoteIfExists(theirs.id)?.event?.content)
        // Once deleted, the same event is refused if it arrives again.
        assertFalse(cache.justConsume(mine, null, false))
    }

    @Test
    fun mutedAuthorsAndWordsAreHidden() {
        // The mute list hides bob by his p tag and any note containing the word "Spoiler".
        val muteList = alice.signSync<MuteListEvent>(100, 10000, arrayOf(arrayOf("p", bob.pubKey), arrayOf("word", "Spoiler")), "")
        val hidden = LiveHiddenUsers.from(muteList)
        val cache = LocalCache()
        fun noteOf(signer: NostrSignerInternal, text: String): Note {
            val event = signer.signSync<TextNoteEvent>(100, 1, emptyArray(), text)
            cache.justConsume(event, null, false)
            return cache.getNoteIfExists(event.id)!!
        }
        assertTrue(hidden.isHidden(noteOf(bob, "hi")))
        // The word match ignores case, so "SPOILER" is caught by "Spoiler".
        assertTrue(hidden.isHidden(noteOf(alice, "big SPOILER ahead")))
        assertFalse(hidden.isHidden(noteOf(alice, "hello")))
        // With no mute list, nothing is hidden.
        assertFalse(LiveHiddenUsers.from(null).isHidden(noteOf(bob, "hi again")))
        // Passing null as the current list builds a new one that holds only bob's p tag.
        assertTrue(MuteListEvent.muteUser(null, bob.pubKey).tags.any { it[0] == "p" && it[1] == bob.pubKey })
    }
}
