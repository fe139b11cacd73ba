package com.bririria.amethyst.commons.devtools

/** Where a [EventInspection] came from. */
enum class EventSource {
    /** A bare event JSON object. */
    JSON,

    /** A relay → client `["EVENT", …]` frame. */
    RELAY_MESSAGE,

    /** A client → relay `["EVENT", …]` command. */
    CLIENT_COMMAND,

    /** A NIP-19 `nembed1…` bech32 wrapper. */
    NEMBED,
}
