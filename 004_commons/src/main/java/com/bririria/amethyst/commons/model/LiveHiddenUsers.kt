/*
 * Holds the muted users, words and hashtags of an account's mute list, built by from, and checks
 * notes against them.
 */
package com.bririria.amethyst.commons.model

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip51Lists.muteList.MuteListEvent

/** What the account hides from its feeds: the users, words and hashtags of its mute list. */
@Immutable
class LiveHiddenUsers(
    val hiddenUsers: Set<HexKey> = emptySet(),
    val hiddenWords: Set<String> = emptySet(),
    val hiddenHashtags: Set<String> = emptySet(),
) {
    fun isUserHidden(pubKey: HexKey): Boolean = pubKey in hiddenUsers

    /** True if [note]'s author is hidden, or its text holds a hidden word or hashtag. */
    fun isHidden(note: Note): Boolean {
        // A note whose event has not loaded yet is never hidden.
        val event = note.event ?: return false
        if (event.pubKey in hiddenUsers) return true
        // Only the note's text is lowercased, so a word matches regardless of case only if it is
        // stored in lowercase. For example, "spam" hides "SPAM here".
        val text = event.content.lowercase()
        // Empty words are skipped so that they cannot hide every note.
        if (hiddenWords.any { it.isNotEmpty() && it in text }) return true
        // Only t tags that carry a value are checked, and that value is lowercased first. For
        // example, ["t", "Bitcoin"] matches "bitcoin" in hiddenHashtags.
        return event.tags.any { it.size >= 2 && it[0] == "t" && it[1].lowercase() in hiddenHashtags }
    }

    companion object {
        fun from(muteList: MuteListEvent?): LiveHiddenUsers =
            if (muteList == null) {
                LiveHiddenUsers()
            } else {
                // Only the list's public entries are read.
                LiveHiddenUsers(muteList.publicMutedUsers(), muteList.publicMutedWords(), muteList.publicMutedHashtags())
            }
    }
}
