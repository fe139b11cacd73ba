package com.bririria.amethyst.commons.ui.screen.loggedIn.gitRepo.code

/** Default key for search rows: no explicit key is given. */
private object SearchDefaultItemKey : (Any?) -> Nothing? {
    /**
     * A null key makes the lazy list key search rows by position.
     */
    override fun invoke(it: Any?): Nothing? = null
}
