/*
 * Binds one import source's remove click to the shared view model.
 */
package com.bririria.amethyst.commons.ui.actions.mediaServers

/** Per-row remove handler — calls `vm.remove(source.baseUrl)`. */
class BlossomImportRemoveAction(
    private val vm: BlossomImportViewModel,
    private val source: ImportSource,
) : () -> Unit {
    override fun invoke() = vm.remove(source.baseUrl)
}
