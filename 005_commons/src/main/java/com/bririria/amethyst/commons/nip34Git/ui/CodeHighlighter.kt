/*
 * Maps file paths to a Highlights language and turns the library's highlight list into a Compose
 * AnnotatedString. highlight needs a language, so callers resolve one with languageOf first. The
 * styles are laid over the unchanged code text by character range, so the returned string has
 * exactly the input's characters.
 */
package com.bririria.amethyst.commons.nip34Git.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import dev.snipme.highlights.Highlights
import dev.snipme.highlights.model.BoldHighlight
import dev.snipme.highlights.model.ColorHighlight
import dev.snipme.highlights.model.SyntaxLanguage
import dev.snipme.highlights.model.SyntaxThemes

/**
 * Source code coloured by language for the repository's code view: the Highlights library finds the
 * keywords, strings, literals, annotations and comments and colours them in its light or dark theme.
 */
object CodeHighlighter {
    /**
     * Keys are lower-case extensions without the dot. src/Main.KT gives kt and KOTLIN. Makefile
     * has no dot, looks up the empty string and finds nothing. The folder is cut off first, so the
     * dot in v1.2/README is not taken as an extension.
     */
    private val EXTENSIONS =
        mapOf(
            "kt" to SyntaxLanguage.KOTLIN, "kts" to SyntaxLanguage.KOTLIN, "java" to SyntaxLanguage.JAVA, "c" to SyntaxLanguage.C,
            "h" to SyntaxLanguage.C, "cpp" to SyntaxLanguage.CPP, "hpp" to SyntaxLanguage.CPP, "dart" to SyntaxLanguage.DART,
            "rs" to SyntaxLanguage.RUST, "cs" to SyntaxLanguage.CSHARP, "js" to SyntaxLanguage.JAVASCRIPT, "mjs" to SyntaxLanguage.JAVASCRIPT,
            "ts" to SyntaxLanguage.TYPESCRIPT, "py" to SyntaxLanguage.PYTHON, "rb" to SyntaxLanguage.RUBY, "pl" to SyntaxLanguage.PERL,
            "sh" to SyntaxLanguage.SHELL, "swift" to SyntaxLanguage.SWIFT, "go" to SyntaxLanguage.GO, "php" to SyntaxLanguage.PHP,
        )

    /** The language of the file at [path], by its extension; null for one the highlighter does not know. */
    fun languageOf(path: String): SyntaxLanguage? = EXTENSIONS[path.substringAfterLast('/').substringAfterLast('.', "").lowercase()]

    fun highlight(
        code: String,
        language: SyntaxLanguage,
        darkMode: Boolean,
    ): AnnotatedString {
        val highlights =
            Highlights.Builder(code = code, language = language, theme = SyntaxThemes.default(darkMode)).build().getHighlights()
        return AnnotatedString.Builder(code).apply {
            highlights.forEach {
                // Library colours carry only RGB, so the alpha byte is set to full to draw them
                // opaque. Bold highlights add weight without changing the colour.
                val style =
                    when (it) {
                        is ColorHighlight -> SpanStyle(color = Color(0xFF000000 or it.rgb.toLong()))
                        is BoldHighlight -> SpanStyle(fontWeight = FontWeight.Bold)
                    }
                // The offsets index the same code string the builder was made from, so each style
                // covers exactly the span the library found.
                addStyle(style, it.location.start, it.location.end)
            }
        }.toAnnotatedString()
    }
}
