/*
 * Holds one relay's address, its ping in milliseconds and whether compression is on.
 */
package com.bririria.amethyst.commons.devtools

import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl

data class ConsoleLink(
    val relay: NormalizedRelayUrl,
    val pingMillis: Int,
    val compression: Boolean,
)
