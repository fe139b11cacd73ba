/*
 * Fetches the connected NIP-46 client apps for a signer key by delegating to loadNip46Apps.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.settings.nip46

import com.bririria.amethyst.commons.service.AppServices

internal suspend fun loadConnectedApps(
    services: AppServices,
    signerPubKey: String,
): List<Nip46AppEntry> = loadNip46Apps(services, signerPubKey)
