/*
 * Key function that ignores its argument and always returns null.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.settings.nip46

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(p1: Any?) = null
}
