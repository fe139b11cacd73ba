package com.bririria.amethyst.commons.napplet.fs

/** A capability on the virtual filesystem, with its wire name. */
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
        /** Returns null for unknown wire names. */
        fun fromWire(value: String): NappletFsPermission? = entries.firstOrNull { it.wire == value }
    }
}
