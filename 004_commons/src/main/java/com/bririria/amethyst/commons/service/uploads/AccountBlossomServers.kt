/*
 * Reads the account's Blossom media-server list from the local cache and publishes a new one.
 */
package com.bririria.amethyst.commons.service.uploads

import com.bririria.amethyst.commons.model.Account
import com.bririria.quartz.nipB7Blossom.BlossomServersEvent

/** The account's media servers, from its kind-10063 list in the cache, most trusted first. */
fun Account.blossomServers(): List<String> = blossomServersEvent()?.servers().orEmpty()

/**
 * Null when the cache holds no note at this account's address or its event is not a
 * BlossomServersEvent; nothing is fetched from relays here.
 */
fun Account.blossomServersEvent(): BlossomServersEvent? = cache.getAddressableNoteIfExists(BlossomServersEvent.createAddressTag(pubKey))?.event as? BlossomServersEvent

/** Publishes the account's server list as [servers]. */
suspend fun Account.saveBlossomServers(servers: List<String>) {
    // Builds, signs and sends the whole new list, which takes the place of the earlier one rather
    // than adding to it.
    sendMyPublicAndPrivateOutbox(sign(BlossomServersEvent.build(servers)))
}
