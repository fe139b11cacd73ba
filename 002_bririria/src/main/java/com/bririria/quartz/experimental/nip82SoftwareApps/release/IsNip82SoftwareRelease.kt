package com.bririria.quartz.experimental.nip82SoftwareApps.release

import com.bririria.quartz.nip01Core.core.Event

/** Whether this kind-30063 release is in NIP-82's form (it names the app and the version), not NIP-51's. */
fun Event.isNip82SoftwareRelease(): Boolean =
    tags.any { it.size >= 2 && it[0] == "i" && it[1].isNotBlank() } &&
        tags.any { it.size >= 2 && it[0] == "version" && it[1].isNotBlank() }
