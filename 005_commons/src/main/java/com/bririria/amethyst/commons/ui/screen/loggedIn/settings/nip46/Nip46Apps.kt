/*
 * Builds connected-app entries from the signer permission ledger, and decides from relay URL sets
 * whether an app is online.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.settings.nip46

import com.bririria.amethyst.commons.connectedApps.signers.AppSignerPolicy
import com.bririria.amethyst.commons.service.AppServices
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The apps the signer ledger keeps answers for, one entry each, by coordinate (`<author>:<d>` for a
 * napplet: its author is the client key). The ledger is the app's, so every [signerPubKey] sees it.
 */
internal suspend fun loadNip46Apps(
    services: AppServices,
    signerPubKey: String,
): List<Nip46AppEntry> =
    withContext(Dispatchers.IO) {
        // Read on the IO dispatcher and sorted by coordinate. The author is the text before the
        // first colon, or the whole coordinate when it has none.
        services.signerPermissions.apps().toSortedMap().map { (coordinate, grants) ->
            Nip46AppEntry(coordinate, coordinate.substringBefore(':'), AppSignerPolicy(grants), info = null, lastUsedSeconds = null)
        }
    }

/** An app is online when one of its relays (the signer's inbox relays, if it names none) is connected. */
internal fun nip46AppOnline(
    appRelays: Set<String>,
    inbox: Set<String>,
    connected: Set<String>,
): Boolean = appRelays.ifEmpty { inbox }.any { it in connected }
