package com.bririria.amethyst.commons.devtools

/** Where a [RelayProbeViewModel] run is. */
enum class RelayProbePhase {
    /** Not started. */
    IDLE,

    /** Asking the NIP-66 monitors for more relays. */
    DISCOVERING,

    /** Asking each relay for the filter's events. */
    PROBING,

    /** Every relay has reported, or the probe was stopped. */
    DONE,
}
