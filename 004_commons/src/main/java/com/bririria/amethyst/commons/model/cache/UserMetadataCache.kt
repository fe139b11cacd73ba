/*
 * Looks up a user's display name and picture from the user entries in an EventCache, which is the
 * program-wide LocalCache by default.
 */
package com.bririria.amethyst.commons.model.cache

import com.bririria.quartz.nip01Core.core.HexKey

/** Names of users for screens that only know their keys, read from the users' kind-0 profiles in [cache]. */
class UserMetadataCache(
    private val cache: EventCache = LocalCache,
) {
    /** The user's best display name, or their shortened npub when no profile is cached. */
    fun getDisplayName(pubkeyHex: HexKey): String = cache.getOrCreateUser(pubkeyHex).toBestDisplayName()

    /**
     * This uses getUserIfExists, so reading a picture never creates a user, unlike
     * [getDisplayName].
     */
    fun getPicture(pubkeyHex: HexKey): String? = cache.getUserIfExists(pubkeyHex)?.profilePicture()
}
