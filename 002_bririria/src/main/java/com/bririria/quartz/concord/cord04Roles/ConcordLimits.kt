/*
 * Size checks for names that count encoded bytes rather than characters.
 */
package com.bririria.quartz.concord.cord04Roles

/** The size limits of a Concord community's names, counted in UTF-8 bytes. */
object ConcordLimits {
    /** The longest community or channel name, in UTF-8 bytes. */
    const val NAME_MAX_BYTES = 64

    /**
     * Counts bytes, not chars: "é" is one char but 2 bytes.
     */
    fun utf8Size(text: String): Int = text.encodeToByteArray().size

    /** True when [name] fits [NAME_MAX_BYTES]. */
    fun nameFits(name: String): Boolean = utf8Size(name) <= NAME_MAX_BYTES
}
