package com.bririria.nestsclient.moq.lite

/**
 * Versions of moq-lite supported by this module, each identified by its
 * ALPN string.
 */
enum class MoqLiteVersion(
    val alpn: String,
) {
    LITE_03("moq-lite-03"),
    LITE_04("moq-lite-04"),
    ;

    companion object {
        /** Returns the enum for [alpn] or `null` if unknown. */
        fun fromAlpn(alpn: String): MoqLiteVersion? =
            when (alpn) {
                // Matching is exact and case-sensitive, so any other ALPN string falls through to
                // null.
                LITE_03.alpn -> LITE_03
                LITE_04.alpn -> LITE_04
                else -> null
            }
    }
}
