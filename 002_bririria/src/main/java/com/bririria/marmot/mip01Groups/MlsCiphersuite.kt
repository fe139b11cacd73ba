/*
 * Maps key-package ciphersuite codes to enum values.
 */
package com.bririria.marmot.mip01Groups

/** The MLS ciphersuites of RFC 9420, by their registry codes (`0x0001` …) as key packages carry them. */
enum class MlsCiphersuite(
    val code: Int,
) {
    MLS_128_DHKEMX25519_AES128GCM_SHA256_ED25519(0x0001),
    MLS_128_DHKEMP256_AES128GCM_SHA256_P256(0x0002),
    MLS_128_DHKEMX25519_CHACHA20POLY1305_SHA256_ED25519(0x0003),
    MLS_256_DHKEMX448_AES256GCM_SHA512_ED448(0x0004),
    MLS_256_DHKEMP521_AES256GCM_SHA512_P521(0x0005),
    MLS_256_DHKEMX448_CHACHA20POLY1305_SHA512_ED448(0x0006),
    MLS_256_DHKEMP384_AES256GCM_SHA384_P384(0x0007),
    ;

    companion object {
        /** The suite of a hex code such as `0x0001` (or `1`); null for a code the registry does not give. */
        fun fromCode(code: String): MlsCiphersuite? {
            // "0x0001" and "1" both give 1, and "0X0003" is lowercased first. "0x0008" parses to
            // 8, which matches no entry, and text that is not hex returns null.
            val number = code.trim().lowercase().removePrefix("0x").toIntOrNull(16) ?: return null
            return entries.firstOrNull { it.code == number }
        }
    }
}
