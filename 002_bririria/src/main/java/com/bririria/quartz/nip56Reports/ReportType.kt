/*
 * Maps report reasons to the codes written in report tags, and maps codes back to reasons.
 */
package com.bririria.quartz.nip56Reports

/** Why something is reported (NIP-56); [code] is the value written in the report's tags. */
enum class ReportType(
    val code: String,
) {
    NUDITY("nudity"),
    MALWARE("malware"),
    PROFANITY("profanity"),
    ILLEGAL("illegal"),
    SPAM("spam"),
    IMPERSONATION("impersonation"),
    OTHER("other"),
    ;

    companion object {
        /**
         * The match is exact and case-sensitive, so null, `Spam` or any unknown code gives null.
         */
        fun parseOrNull(code: String?): ReportType? = entries.firstOrNull { it.code == code }
    }
}
