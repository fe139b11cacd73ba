/*
 * Withdraws the orphans list by key package reference and reloads the rows, taking the same steps
 * as withdrawLoadedKeyPackages.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.settings.cordn

import androidx.compose.runtime.MutableState
import com.bririria.amethyst.commons.cordn.CoordinatorConfig
import com.bririria.amethyst.commons.model.cordn.CordnKeyPackageRow
import com.bririria.amethyst.commons.model.cordn.CordnRuntime

internal suspend fun withdrawOrphanKeyPackages(
    runtime: CordnRuntime,
    config: CoordinatorConfig,
    orphans: List<CordnKeyPackageRow>,
    failed: String,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    rows: MutableState<List<CordnKeyPackageRow>>,
) {
    try {
        runtime.withdrawKeyPackages(config.pubKey, orphans.map { it.keyPackageRef })
    } catch (e: Exception) {
        // An exception with no message falls back to failed, replacing any earlier error text, and
        // the reload still follows.
        error.value = e.message ?: failed
    }
    reloadKeyPackages(runtime, config, failed, busy, error, rows)
}
