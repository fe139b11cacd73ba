package com.bririria.amethyst.commons.nip34Git.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import dev.snipme.highlights.model.SyntaxLanguage

/**
 * Source code coloured by language for the repository's code view: comments, strings, numbers,
 * annotations and each language's keywords, found by one scan of the text.
 */
object CodeHighlighter {
    private val EXTENSIONS =
        mapOf(
            "kt" to SyntaxLanguage.KOTLIN, "kts" to SyntaxLanguage.KOTLIN, "java" to SyntaxLanguage.JAVA, "c" to SyntaxLanguage.C,
            "h" to SyntaxLanguage.C, "cpp" to SyntaxLanguage.CPP, "hpp" to SyntaxLanguage.CPP, "dart" to SyntaxLanguage.DART,
            "rs" to SyntaxLanguage.RUST, "cs" to SyntaxLanguage.CSHARP, "js" to SyntaxLanguage.JAVASCRIPT, "mjs" to SyntaxLanguage.JAVASCRIPT,
            "ts" to SyntaxLanguage.TYPESCRIPT, "py" to SyntaxLanguage.PYTHON, "rb" to SyntaxLanguage.RUBY, "pl" to SyntaxLanguage.PERL,
            "sh" to SyntaxLanguage.SHELL, "swift" to SyntaxLanguage.SWIFT, "go" to SyntaxLanguage.GO, "php" to SyntaxLanguage.PHP,
        )

    private val C_LIKE = "if else for while do return break continue switch case default true false null new class static const void int long char double float struct enum"
    private val KEYWORDS =
        mapOf(
            SyntaxLanguage.KOTLIN to "package import fun val var class object interface if else when for while do return break continue true false null is as in try catch finally throw private internal public protected override open abstract data sealed suspend companion enum const this super",
            SyntaxLanguage.JAVA to "$C_LIKE package import public private protected final abstract interface extends implements this super try catch finally throw throws boolean",
            SyntaxLanguage.C to C_LIKE, SyntaxLanguage.CPP to "$C_LIKE namespace template typename public private protected virtual auto",
            SyntaxLanguage.DART to "$C_LIKE import final var this super async await", SyntaxLanguage.CSHARP to "$C_LIKE using namespace public private var this",
            SyntaxLanguage.RUST to "fn let mut pub use mod struct enum impl trait if else match for while loop return true false self Self crate",
            SyntaxLanguage.JAVASCRIPT to "$C_LIKE function var let import export from this async await", SyntaxLanguage.TYPESCRIPT to "$C_LIKE function var let import export from this async await interface type",
            SyntaxLanguage.PYTHON to "def class if elif else for while return import from as with try except finally raise True False None and or not in is lambda pass yield self",
            SyntaxLanguage.RUBY to "def class module if elsif else end do while return require true false nil self", SyntaxLanguage.PERL to "sub my our if elsif else while for return use",
            SyntaxLanguage.SHELL to "if then else elif fi for while do done case esac function return export local",
            SyntaxLanguage.SWIFT to "$C_LIKE func let var import self", SyntaxLanguage.GO to "package import func var const type struct interface if else for range return go defer map chan true false nil",
            SyntaxLanguage.PHP to "$C_LIKE function echo public private this",
        ).mapValues { it.value.split(' ').toSet() }

    private val HASH_COMMENTS = setOf(SyntaxLanguage.PYTHON, SyntaxLanguage.RUBY, SyntaxLanguage.PERL, SyntaxLanguage.SHELL)

    /** The language of the file at [path], by its extension; null for one the highlighter does not know. */
    fun languageOf(path: String): SyntaxLanguage? = EXTENSIONS[path.substringAfterLast('/').substringAfterLast('.', "").lowercase()]

    fun highlight(
        code: String,
        language: SyntaxLanguage,
        darkMode: Boolean,
    ): AnnotatedString {
        val comment = if (language in HASH_COMMENTS) "#[^\\n]*" else "//[^\\n]*|/\\*[\\s\\S]*?(\\*/|$)"
        val token = Regex("(?<comment>$comment)|(?<string>\"(\\\\.|[^\"\\\\\\n])*\"?|'(\\\\.|[^'\\\\\\n])*'?)|(?<number>\\b\\d[\\d_.xXa-fA-FlLuU]*)|(?<annotation>@\\w+)|(?<word>\\b[A-Za-z_]\\w*)")
        val keywords = KEYWORDS[language].orEmpty()
        val styles =
            if (darkMode) {
                listOf(Color(0xFF7F8C8D), Color(0xFF98C379), Color(0xFFD19A66), Color(0xFFE5C07B), Color(0xFFC678DD))
            } else {
                listOf(Color(0xFF6A737D), Color(0xFF22863A), Color(0xFF005CC5), Color(0xFF795E26), Color(0xFFD73A49))
            }
        return AnnotatedString.Builder(code).apply {
            token.findAll(code).forEach { m ->
                val style =
                    when {
                        m.groups["comment"] != null -> SpanStyle(color = styles[0], fontStyle = FontStyle.Italic)
                        m.groups["string"] != null -> SpanStyle(color = styles[1])
                        m.groups["number"] != null -> SpanStyle(color = styles[2])
                        m.groups["annotation"] != null -> SpanStyle(color = styles[3])
                        m.value in keywords -> SpanStyle(color = styles[4], fontWeight = FontWeight.Bold)
                        else -> null
                    }
                if (style != null) addStyle(style, m.range.first, m.range.last + 1)
            }
        }.toAnnotatedString()
    }
}
