/*
 * Enumerates the domains a request can be gated by, each mapped to and from its lowercase wire
 * name.
 */
package com.bririria.amethyst.commons.napplet

/**
 * A NAP domain a napplet declares in its manifest's `requires` tags and the host gates each
 * request by. The lowercased name is the domain's name on the wire (`relay`, `signer`, …).
 */
enum class NappletCapability {
    IDENTITY,
    SIGNER,
    THEME,
    RELAY,
    OUTBOX,
    STORAGE,
    NOTIFY,
    KEYS,
    VALUE,
    RESOURCE,
    UPLOAD,
    COMMON,
    FS,
    ;

    /**
     * E.g. OUTBOX is "outbox" on the wire.
     */
    val wire: String get() = name.lowercase()

    companion object {
        // Trims and lowercases the input before comparing, so " Relay " gives RELAY; an unknown
        // name gives null.
        fun fromWire(value: String): NappletCapability? = entries.firstOrNull { it.wire == value.trim().lowercase() }
    }
}
