@file:JvmName("HunspellSpellCheckerKt")

package com.bririria.amethyst.desktop.spellcheck

/**
 * True when every letter in [word] is Latin script: below U+0250, or in Latin Extended
 * Additional (U+1E00 to U+1EFF). Characters that are not letters always pass.
 */
internal fun isLatinScript(word: String): Boolean =
    word.all { char ->
        if (!char.isLetter() || char.code < 0x0250) return@all true
        // For example, 'ř' (U+0159) passes below the cutoff and 'ạ' (U+1EA1) passes here.
        char.code in 0x1E00..0x1EFF
    }
