/*
 * Wraps the user's kind-10000 mute list. It reads the public muted users, words and hashtags from
 * the tags and builds unsigned templates that add or remove one muted user. Those templates go
 * through update and eventTemplate instead of signListChange, so nothing here decrypts the
 * content.
 */
package com.bririria.quartz.nip51Lists.muteList

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArray
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.quartz.nip01Core.signers.update
import com.bririria.quartz.nip01Core.tags.people.PTag
import com.bririria.quartz.nip01Core.tags.people.taggedUserIds
import com.bririria.quartz.utils.TimeUtils

/**
 * The user's mute list (kind 10000, replaceable, NIP-51): public `p` tags for muted users, `t`
 * tags for muted hashtags, `word` tags for muted words.
 */
@Immutable
class MuteListEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : Event(id, pubKey, createdAt, KIND, tags, content, sig) {
    fun publicMutedUsers(): Set<HexKey> = tags.taggedUserIds().toSet()

    /**
     * Lowercased and deduplicated, so "Spam" and "spam" count once.
     */
    fun publicMutedWords(): Set<String> = tags.filter { it.size >= 2 && it[0] == "word" }.map { it[1].lowercase() }.toSet()

    /**
     * Hashtags are lowercased the same way, while user ids are taken as they are.
     */
    fun publicMutedHashtags(): Set<String> = tags.filter { it.size >= 2 && it[0] == "t" }.map { it[1].lowercase() }.toSet()

    /**
     * muteUser starts a list holding only the user when there is none, and unmuteUser needs an
     * existing list.
     */
    companion object {
        const val KIND = 10000

        /** A new mute list holding [user], or [earlier] with [user] added. */
        fun muteUser(
            earlier: MuteListEvent?,
            user: HexKey,
            createdAt: Long = TimeUtils.now(),
        ): EventTemplate<MuteListEvent> =
            earlier?.update(createdAt) { addUniqueValueIfNew(PTag.assemble(user, null)) }
                ?: eventTemplate(KIND, "", createdAt) { add(PTag.assemble(user, null)) }

        /** [earlier] without [user]. */
        fun unmuteUser(
            earlier: MuteListEvent,
            user: HexKey,
            createdAt: Long = TimeUtils.now(),
        ): EventTemplate<MuteListEvent> = earlier.update(createdAt) { remove(PTag.TAG_NAME, user) }
    }
}
