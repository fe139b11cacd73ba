package com.bririria.amethyst.commons.devtools

/** Which field of a filter an edit targets. */
enum class FilterField { KINDS, AUTHORS, IDS, TAG, LIMIT }
