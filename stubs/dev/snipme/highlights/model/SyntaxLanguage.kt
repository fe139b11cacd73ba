/*
 * Stand-in for the Highlights library's language enum (dev.snipme:highlights-jvm). The only version
 * Maven Central serves (1.1.0) is compiled for Java 21 and does not load on this program's Java 17,
 * so the code view's highlighter (commons nip34Git/ui/CodeHighlighter) does the colouring itself and
 * only this type, which the code names, stands here.
 */
package dev.snipme.highlights.model

/** The languages the code view colours. */
enum class SyntaxLanguage {
    C,
    CPP,
    DART,
    JAVA,
    KOTLIN,
    RUST,
    CSHARP,
    JAVASCRIPT,
    TYPESCRIPT,
    PYTHON,
    RUBY,
    PERL,
    SHELL,
    SWIFT,
    GO,
    PHP,
}
