/*
 * Storage that SpellCheckService loads once and saves after each added word.
 */
package com.bririria.amethyst.commons.service.spellcheck

/** Where the words the user added ("Add to dictionary") are kept between runs. */
interface UserDictionary {
    fun load(): Set<String>

    fun save(words: Set<String>)
}
