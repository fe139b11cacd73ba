/*
 * Supplies a key function that maps every item to null.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.drss

internal val DRSS_ITEM_NO_KEY: (Any?) -> Any? = { null }
