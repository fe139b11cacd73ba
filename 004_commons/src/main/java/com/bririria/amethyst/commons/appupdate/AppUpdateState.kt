package com.bririria.amethyst.commons.appupdate

import androidx.compose.runtime.Immutable

/**
 * Lifecycle states of a single app-update operation.
 */
sealed interface AppUpdateState {
    /** No check in progress. */
    @Immutable data object Idle : AppUpdateState

    /** Checking for a newer release. */
    @Immutable data object Checking : AppUpdateState

    /** Check completed; no newer release was found. */
    @Immutable data class UpToDate(val checkedAt: Long) : AppUpdateState

    /** A newer release is available. */
    @Immutable data class Available(val update: AvailableUpdate) : AppUpdateState

    /**
     * Downloading an asset. [bytesRead] of [totalBytes] (null when the
     * total size is unknown).
     */
    @Immutable
    data class Downloading(
        val update: AvailableUpdate,
        val bytesRead: Long,
        val totalBytes: Long?,
    ) : AppUpdateState

    /**
     * Download finished; the update is ready to install.
     */
    @Immutable data class ReadyToRestart(val update: AvailableUpdate) : AppUpdateState

    /** Any step failed. */
    @Immutable
    data class Failed(
        val failure: UpdateFailure,
        val update: AvailableUpdate?,
    ) : AppUpdateState
}
