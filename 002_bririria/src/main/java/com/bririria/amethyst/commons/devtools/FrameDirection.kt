package com.bririria.amethyst.commons.devtools

/** Which way a frame travelled on the wire. */
enum class FrameDirection {
    /** What this client sent. */
    SENT,

    /** What the relay sent back. */
    RECEIVED,

    /** A lifecycle marker that did not come from the wire. */
    SYSTEM,
}
