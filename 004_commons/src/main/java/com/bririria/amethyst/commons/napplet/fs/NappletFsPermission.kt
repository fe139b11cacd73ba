package com.bririria.amethyst.commons.napplet.fs

/**
 * Capability permissions a napplet may request for a picked file, with their
 * wire names: `read`, `write`, `create`, `delete`, `list`, and `watch`.
 */
enum class NappletFsPermission(
    val wire: String,
) {
    READ("read"),
    WRITE("write"),
    CREATE("create"),
    DELETE("delete"),
    LIST("list"),
    WATCH("watch"),
    ;

    companion object {
        /**
         * Unknown or differently cased names return null rather than throwing, so each caller
         * decides how to treat them.
         */
        fun fromWire(value: String): NappletFsPermission? = entries.firstOrNull { it.wire == value }
    }
}
