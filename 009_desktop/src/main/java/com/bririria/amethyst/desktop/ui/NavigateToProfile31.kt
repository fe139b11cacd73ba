/*
 * Captures pk so that invoking this no-argument function calls onNavigateToProfile with it.
 */
package com.bririria.amethyst.desktop.ui

class NavigateToProfile31(
    private val onNavigateToProfile: (String) -> Unit,
    private val pk: String,
) : () -> Unit {
    override fun invoke() {
        onNavigateToProfile(pk)
    }
}
