package com.bririria.cordn.client

/**
 * An invitation that was parked instead of joined, with the reason it was skipped.
 */
data class CordnSkippedInvitation(
    /** The coordinator the invitation came through. */
    val coordinator: CoordinatorConfig,
    val keyPackageRef: String,
    val reason: String,
)
