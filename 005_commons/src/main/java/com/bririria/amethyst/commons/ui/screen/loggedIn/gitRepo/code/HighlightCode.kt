package com.bririria.amethyst.commons.ui.screen.loggedIn.gitRepo.code

import androidx.compose.ui.text.AnnotatedString

import com.bririria.amethyst.commons.nip34Git.ui.CodeHighlighter

import dev.snipme.highlights.model.SyntaxLanguage

/**
 * Returns [code] syntax-highlighted for [language], or as a plain
 * [AnnotatedString] when [language] is null.
 */
internal fun highlightCode(
    code: String,
    language: SyntaxLanguage?,
    darkMode: Boolean,
) = when (language) {
    // Without a language the highlighter is skipped and the text carries no styles.
    null -> AnnotatedString(code)
    else -> CodeHighlighter.highlight(code, language, darkMode)
}
