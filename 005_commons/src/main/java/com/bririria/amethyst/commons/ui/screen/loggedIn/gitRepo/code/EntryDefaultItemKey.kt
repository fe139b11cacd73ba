package com.bririria.amethyst.commons.ui.screen.loggedIn.gitRepo.code

/** Default key for tree entry rows: no explicit key is given. */
private object EntryDefaultItemKey : (Any?) -> Nothing? {
    /**
     * A null key makes the lazy list key tree rows by position.
     */
    override fun invoke(it: Any?): Nothing? = null
}
