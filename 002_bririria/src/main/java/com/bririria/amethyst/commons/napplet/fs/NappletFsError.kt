/*
 * Fixed string codes that a NappletFsException carries as its code, and that become its message
 * when no message is given.
 */
package com.bririria.amethyst.commons.napplet.fs

/** Stable error codes for filesystem failures. */
object NappletFsError {
    /**
     * These are const vals, so each value is inlined into calling code and a change only takes
     * effect where callers are recompiled.
     */
    const val NOT_FOUND = "not-found"
    const val ALREADY_EXISTS = "already-exists"
    const val NOT_A_FILE = "not-a-file"
    const val NOT_A_DIRECTORY = "not-a-directory"
    const val INVALID_PATH = "invalid-path"
    const val INVALID_DATA = "invalid-data"
    const val PERMISSION_DENIED = "permission-denied"
    const val POLICY_DENIED = "policy-denied"
    const val QUOTA_EXCEEDED = "quota-exceeded"
    const val TOO_LARGE = "too-large"
    const val UNSUPPORTED = "unsupported"
    const val CONFLICT = "conflict"
    const val CANCELLED = "cancelled"
    const val IO_ERROR = "io-error"
}
