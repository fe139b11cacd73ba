/*
 * A key function that ignores its argument and always returns null.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.geocaches.create

private object ItemsDefaultKeyNull : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
