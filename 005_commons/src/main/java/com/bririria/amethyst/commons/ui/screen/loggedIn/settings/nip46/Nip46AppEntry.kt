package com.bririria.amethyst.commons.ui.screen.loggedIn.settings.nip46

import com.bririria.amethyst.commons.connectedApps.nip46.Nip46ClientInfo
import com.bririria.amethyst.commons.connectedApps.signers.AppSignerPolicy

/** One NIP-46 client app connected to the signer. */
internal data class Nip46AppEntry(
    val coordinate: String,
    val clientPubKey: String,
    val policy: AppSignerPolicy?,
    val info: Nip46ClientInfo?,
    val lastUsedSeconds: Long?,
)
