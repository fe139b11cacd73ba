/*
 * Binds one import source's toggle click to the shared view model as a no-argument function.
 */
package com.bririria.amethyst.commons.ui.actions.mediaServers

/** Per-row toggle handler — calls `vm.toggle(source.baseUrl)`. */
class BlossomImportToggleAction(
    private val vm: BlossomImportViewModel,
    private val source: ImportSource,
) : () -> Unit {
    override fun invoke() = vm.toggle(source.baseUrl)
}
