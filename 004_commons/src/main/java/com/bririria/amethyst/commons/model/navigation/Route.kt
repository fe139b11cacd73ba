/*
 * Names every destination a screen can ask for as a sealed set of data objects and data classes,
 * so an exhaustive when over a Route must cover each case. The ids a destination needs travel
 * inside it, and two routes with equal fields are equal.
 */
package com.bririria.amethyst.commons.model.navigation

/**
 * A place in the app that a screen asks to go to through [com.bririria.amethyst.commons.ui.navigation.navs.INav].
 * Each route carries the ids its screen loads; routes are compared by value, so the same place
 * reached twice is the same route.
 */
sealed interface Route {
    data object Home : Route

    data object AccountBackup : Route

    /**
     * The note screen, by the note's id in hex; routeFor passes note.idHex here for any note that
     * has no screen of its own.
     */
    data class Note(val id: String) : Route

    /** An event known only by its id; the screen finds it and goes on to the note or address it is. */
    data class EventRedirect(val id: String) : Route

    data class Hashtag(val hashtag: String) : Route

    /**
     * The kind, author key and d-tag of a community's address, copied by routeFor from an
     * addressable note of the community kind.
     */
    data class Community(val kind: Int, val pubKeyHex: String, val dTag: String) : Route

    data class GitRepository(val kind: Int, val pubKeyHex: String, val dTag: String) : Route

    data class RelayInfo(val url: String) : Route

    data class ConnectedAppDetail(val coordinate: String) : Route

    data class DevToolsKindUsage(val kind: Int) : Route

    data object Napplets : Route

    data object Chess : Route

    /**
     * routeFor passes the id of either a chess game note or a chess challenge note.
     */
    data class ChessGame(val gameId: String) : Route

    data class PublicChatChannel(val id: String) : Route

    data class ChatMinichat(val id: String) : Route

    /**
     * openSpotInfo defaults to false, so a plain geohash route and one built with false are equal.
     */
    data class GeohashChat(val geohash: String, val openSpotInfo: Boolean = false) : Route

    /**
     * A group is named by its id together with its relay, so the same id on two relays gives two
     * different routes.
     */
    data class RelayGroup(val groupId: String, val relayUrl: String) : Route

    data class RelayGroupServer(val relayUrl: String) : Route

    data class Concord(val communityId: String, val channelId: String) : Route

    data class ConcordServer(val communityId: String) : Route

    /** Redeems the invite [link]. */
    data class ConcordInvite(val link: String) : Route

    data object CordnGroupList : Route

    data class CordnGroupChat(val coordinator: String, val gid: String) : Route

    data object CordnCreateGroup : Route

    data object CordnInvitations : Route

    data object CordnCoordinators : Route

    /** Joins a group by link; a null [link] opens the screen empty, to paste or scan one. */
    data class CordnLink(val link: String? = null) : Route

    /** A user's profile, by their public key in hex (reached through routeFor(user)). */
    data class Profile(val id: String) : Route

    /** A private conversation with [pubKeys], [message] prefilled in the draft (reached through routeToMessage). */
    data class Room(val pubKeys: List<String>, val message: String? = null) : Route

    data class NewGeocache(val geohash: String) : Route

    /** The geocache listing at the addressable-event [address] (`kind:pubkey:d-tag`). */
    data class GeocacheDetail(val address: String) : Route
}
