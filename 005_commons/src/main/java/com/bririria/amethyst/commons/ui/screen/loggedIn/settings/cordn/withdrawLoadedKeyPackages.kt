/*
 * Withdraws every row in loaded by its key package reference, then reloads the rows, so a failure
 * shows up in error instead of being thrown.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.settings.cordn

import androidx.compose.runtime.MutableState
import com.bririria.amethyst.commons.cordn.CoordinatorConfig
import com.bririria.amethyst.commons.model.cordn.CordnKeyPackageRow
import com.bririria.amethyst.commons.model.cordn.CordnRuntime

internal suspend fun withdrawLoadedKeyPackages(
    runtime: CordnRuntime,
    config: CoordinatorConfig,
    loaded: List<CordnKeyPackageRow>,
    failed: String,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    rows: MutableState<List<CordnKeyPackageRow>>,
) {
    try {
        // Each row gives its keyPackageRef in list order, so three rows send three refs and an
        // empty list sends an empty list.
        runtime.withdrawKeyPackages(config.pubKey, loaded.map { it.keyPackageRef })
    } catch (e: Exception) {
        error.value = e.message ?: failed
    }
    reloadKeyPackages(runtime, config, failed, busy, error, rows)
}
