package com.bririria.quartz.openagents.nipExtExtensions

/**
 * Record type names for `oa:ext:` markers; marker(LISTING) gives "oa:ext:listing:v1".
 */
object ExtRecordType {
    const val LISTING = "listing"

    const val RELEASE = "release"

    const val REVOCATION = "revocation"

    const val MIGRATION = "migration"

    const val CHECKPOINT = "checkpoint"

    /** The versioned `oa:ext:<type>:v1` marker for a record type. */
    fun marker(type: String) = "oa:ext:$type:v1"
}
