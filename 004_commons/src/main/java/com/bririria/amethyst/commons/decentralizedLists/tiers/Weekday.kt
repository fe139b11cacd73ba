/*
 * Maps weekday codes to entries in Monday-first order, with lookup by code and day arithmetic that
 * wraps around the week.
 */
package com.bririria.amethyst.commons.decentralizedLists.tiers

/** OSM weekday codes. */
enum class Weekday(
    val code: String,
) {
    MO("mo"),
    TU("tu"),
    WE("we"),
    TH("th"),
    FR("fr"),
    SA("sa"),
    SU("su"),
    ;

    operator fun plus(days: Int): Weekday {
        // Kotlin's % keeps the sign, so SU + 1 gives (6+1)%7=0, which is MO, and MO + -1 gives -1,
        // shifted to 6, which is SU.
        val i = (ordinal + days) % 7
        return entries[if (i < 0) i + 7 else i]
    }

    companion object {
        /**
         * Input is lowercased, so "Mo" finds MO; an unknown code returns null.
         */
        fun of(code: String): Weekday? =
            entries.firstOrNull {
                it.code ==
                    code.lowercase()
            }
    }
}
