/*
 * Follows the same steps as publishKeyPackageDefault, except that the runtime call gets true as a
 * second argument.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.settings.cordn

import androidx.compose.runtime.MutableState
import com.bririria.amethyst.commons.cordn.CoordinatorConfig
import com.bririria.amethyst.commons.model.cordn.CordnKeyPackageRow
import com.bririria.amethyst.commons.model.cordn.CordnRuntime

internal suspend fun publishKeyPackageFlagged(
    runtime: CordnRuntime,
    config: CoordinatorConfig,
    failed: String,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    rows: MutableState<List<CordnKeyPackageRow>>,
) {
    try {
        runtime.publishKeyPackage(config.pubKey, true)
    } catch (e: Exception) {
        error.value = e.message ?: failed
    }
    // This runs after both success and a caught failure, and it passes busy before error, which is
    // the reverse of this function's own parameter order.
    reloadKeyPackages(runtime, config, failed, busy, error, rows)
}
