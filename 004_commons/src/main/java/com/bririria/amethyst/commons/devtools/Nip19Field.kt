/*
 * Enumerates labels for NIP-19 data fields, such as keys, event ids, kinds, relays and event JSON.
 */
package com.bririria.amethyst.commons.devtools

enum class Nip19Field {
    PUBLIC_KEY,
    PRIVATE_KEY,
    EVENT_ID,
    AUTHOR,
    KIND,
    IDENTIFIER,
    ADDRESS,
    RELAY,
    EVENT_JSON,
}
