package com.bririria.amethyst.commons.devtools

/** Where kind sampling is in its lifecycle for the current [KindSamplerState.kind]. */
enum class KindSamplerPhase {
    /** No kind selected yet. */
    IDLE,

    /** Fetching. */
    SAMPLING,

    /** Sampling has finished. */
    DONE,
}
