/*
 * Turns model objects into Routes. A note is checked in order against its author's hidden state,
 * its address kind and its event kind. A user goes to a profile, a channel to its own route(), and
 * a direct message to a room without the logged-in account.
 */
package com.bririria.amethyst.commons.model.navigation.routes

import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.model.AddressableNote
import com.bririria.amethyst.commons.model.Channel
import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.model.User
import com.bririria.amethyst.commons.model.navigation.Route
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip64Chess.ChessChallengeEvent
import com.bririria.quartz.nip64Chess.ChessGameEvent

private const val COMMUNITY_KIND = 34550
private const val GIT_REPOSITORY_KIND = 30617

/**
 * Where tapping [note] goes: communities and git repositories to their own screens,
 * every other note to the note screen. Null for a note whose author [account] hides.
 */
fun routeFor(
    note: Note,
    account: Account,
): Route? {
    // Takes the loaded author first, else the pubkey in an addressable note's address, so a hidden
    // author is caught even when no author object is attached.
    val author = note.author?.pubkeyHex ?: (note as? AddressableNote)?.address?.pubKeyHex
    if (author != null && account.hiddenUsers.flow.value.isUserHidden(author)) return null
    if (note is AddressableNote) {
        val a = note.address
        // Only the two kinds below get their own screen; any other addressable kind falls through
        // to the event-kind check.
        when (a.kind) {
            COMMUNITY_KIND -> return Route.Community(a.kind, a.pubKeyHex, a.dTag)
            GIT_REPOSITORY_KIND -> return Route.GitRepository(a.kind, a.pubKeyHex, a.dTag)
        }
    }
    val kind = note.event?.kind
    // A game and a challenge both open the chess game screen, keyed by this note's id.
    if (kind == ChessGameEvent.KIND || kind == ChessChallengeEvent.KIND) return Route.ChessGame(note.idHex)
    return Route.Note(note.idHex)
}

/** [user]'s profile. */
fun routeFor(user: User): Route = Route.Profile(user.pubkeyHex)

/** The channel's chat screen, for the channels that have one. */
fun routeFor(channel: Channel): Route = channel.route()

/** A private conversation with [user], [draftMessage] prefilled. */
fun routeToMessage(
    user: User,
    draftMessage: String? = null,
    accountViewModel: AccountViewModel,
): Route = Route.Room(listOf(user.pubkeyHex).filter { !accountViewModel.isLoggedUser(it) }.ifEmpty { listOf(user.pubkeyHex) }, draftMessage)
