package com.bririria.amethyst.commons.util

import java.util.Locale

/** The name of the language of the ISO 639 [code] in the reader's language, e.g. "de" → "German"; the code itself when unknown. */
fun languageDisplayName(code: String): String = Locale.forLanguageTag(code).getDisplayLanguage(Locale.getDefault())
