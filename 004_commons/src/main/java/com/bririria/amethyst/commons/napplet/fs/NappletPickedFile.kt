package com.bririria.amethyst.commons.napplet.fs

/**
 * What a [NappletFilePort] returns when the user confirms a pick: an opaque
 * handle to read/write the bytes through, plus the display metadata recorded on
 * the grant.
 */
class NappletPickedFile(
    /** Opaque reference the port uses to read/write this file. */
    val handle: String,
    /** Display name as the user sees it (recorded on the grant). */
    val name: String,
    /** Size in bytes, when known at pick time. */
    val size: Long? = null,
    /** Whether writes are expected to persist to the underlying file. */
    val writable: Boolean = false,
)
