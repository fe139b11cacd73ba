package com.bririria.amethyst.commons.ui.screen.loggedIn.gitRepo.code

/**
 * Shared item function that returns null for every item.
 */
internal val NullItemKey: (Any?) -> Any? = { null }
