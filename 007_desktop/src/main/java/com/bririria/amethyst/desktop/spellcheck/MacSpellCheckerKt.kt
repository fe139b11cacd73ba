@file:JvmName("MacSpellCheckerKt")

package com.bririria.amethyst.desktop.spellcheck

/**
 * A nonsense word that a working spell checker must reject; used by the self-test in
 * [MacSpellChecker.Companion.create].
 */
const val SELF_TEST_NONSENSE = "qzxwvkjqtp"
