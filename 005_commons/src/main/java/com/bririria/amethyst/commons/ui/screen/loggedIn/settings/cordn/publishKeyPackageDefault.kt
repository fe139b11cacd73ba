/*
 * Publishes a key package for config.pubKey, writes any failure text into the shared error state,
 * and then reloads the rows through reloadKeyPackages.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.settings.cordn

import androidx.compose.runtime.MutableState
import com.bririria.amethyst.commons.cordn.CoordinatorConfig
import com.bririria.amethyst.commons.model.cordn.CordnKeyPackageRow
import com.bririria.amethyst.commons.model.cordn.CordnRuntime

internal suspend fun publishKeyPackageDefault(
    runtime: CordnRuntime,
    config: CoordinatorConfig,
    failed: String,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    rows: MutableState<List<CordnKeyPackageRow>>,
) {
    try {
        runtime.publishKeyPackage(config.pubKey)
    } catch (e: Exception) {
        // An exception with no message falls back to the caller's failed text, and the reload
        // below runs either way.
        error.value = e.message ?: failed
    }
    reloadKeyPackages(runtime, config, failed, busy, error, rows)
}
