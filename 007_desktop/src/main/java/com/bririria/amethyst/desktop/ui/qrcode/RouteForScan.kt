package com.bririria.amethyst.desktop.ui.qrcode

import com.bririria.amethyst.commons.model.navigation.Route
import com.bririria.amethyst.commons.qrcode.ScannedPayload
import com.bririria.amethyst.commons.qrcode.classifyScannedPayload
import com.bririria.quartz.nip19Bech32.entities.NEvent
import com.bririria.quartz.nip19Bech32.entities.NNote
import com.bririria.quartz.nip19Bech32.entities.NProfile
import com.bririria.quartz.nip19Bech32.entities.NPub

/** The screen a scanned code opens: the profile of an npub or nprofile, the note of a note or nevent; else null. */
fun routeForScan(scanned: String): Route? =
    when (val entity = (classifyScannedPayload(scanned) as? ScannedPayload.Nostr)?.entity) {
        is NPub -> Route.Profile(entity.hex)
        is NProfile -> Route.Profile(entity.hex)
        is NNote -> Route.Note(entity.hex)
        is NEvent -> Route.Note(entity.hex)
        else -> null
    }
