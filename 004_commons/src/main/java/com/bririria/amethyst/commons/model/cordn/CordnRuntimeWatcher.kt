/*
 * Turns a coordinator sync loop's state flow into warning logs for retrying states only; the call
 * suspends while that flow keeps emitting.
 */
package com.bririria.amethyst.commons.model.cordn

import com.bririria.cordn.client.CoordinatorConfig
import com.bririria.cordn.client.CordnSyncLoop
import com.bririria.quartz.utils.Log

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterIsInstance

/** Logs each new retrying state of a coordinator's sync loop. */
internal suspend fun CordnRuntime.watchCoordinator(
    loop: CordnSyncLoop,
    config: CoordinatorConfig,
) {
    // Filtering runs before deduplication, so a Retrying state equal to the last one logged is
    // dropped even when other states came in between.
    loop.state
        .filterIsInstance<CordnSyncLoop.State.Retrying>()
        .distinctUntilChanged()
        .collect { retrying ->
            Log.w(
                "CordnRuntime",
                "coordinator ${config.pubKey.take(8)}… not syncing (attempt ${retrying.attempt}, " +
                    "retry in ${retrying.inMs}ms): ${retrying.reason}",
            )
        }
}
