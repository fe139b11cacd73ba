package com.bririria.amethyst.commons.appupdate

import androidx.compose.runtime.Immutable

/**
 * The single state machine driving the update sheet.
 *
 * `Failed` carries the [AvailableUpdate] it relates to, when there was one.
 */
@Immutable
sealed interface AppUpdateState {
    data object Idle : AppUpdateState

    /**
     * Checking carries no update; each state from Available on keeps the one it concerns.
     */
    data object Checking : AppUpdateState

    data class UpToDate(
        val checkedAt: Long,
    ) : AppUpdateState

    data class Available(
        val update: AvailableUpdate,
    ) : AppUpdateState

    /**
     * With bytesRead 512 and totalBytes 2048, progress is 25%; with a null total only bytesRead is
     * known.
     */
    data class Downloading(
        val update: AvailableUpdate,
        /** Bytes received so far; [totalBytes] is null when the total is unknown. */
        val bytesRead: Long,
        val totalBytes: Long?,
    ) : AppUpdateState

    /** Download succeeded; the app needs a restart to apply it. */
    data class ReadyToRestart(
        val update: AvailableUpdate,
    ) : AppUpdateState

    data class Failed(
        val failure: UpdateFailure,
        /** The update this failure relates to, when there was one. */
        val update: AvailableUpdate?,
    ) : AppUpdateState
}
