/*
 * Maps account and coordinator keys to directory paths. The coordinator key is Base64url-encoded
 * without padding so that any string makes one path segment, while the account key is used as
 * given.
 */
package com.bririria.amethyst.commons.cordn

import okio.Path
import java.util.Base64

/** Where an account's Cordn files are: `<root>/cordn/<account>/<coordinator>/`, file names from keys by [encodeKey]. */
object CordnStorageLayout {
    fun accountDirectory(
        root: Path,
        accountPubKey: String,
    ): Path = root / "cordn" / accountPubKey

    fun directoryFor(
        root: Path,
        accountPubKey: String,
        coordinatorPubKey: String,
    ): Path = accountDirectory(root, accountPubKey) / encodeKey(coordinatorPubKey)

    /** A file-name-safe form of [key]; [decodeKey] reverses it. */
    fun encodeKey(key: String): String = Base64.getUrlEncoder().withoutPadding().encodeToString(key.encodeToByteArray())

    /**
     * Returns null for a name that is not valid Base64url, so a caller listing a directory can
     * skip stray entries.
     */
    fun decodeKey(name: String): String? = runCatching { Base64.getUrlDecoder().decode(name).decodeToString() }.getOrNull()
}
