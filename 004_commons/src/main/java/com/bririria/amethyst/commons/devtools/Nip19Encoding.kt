/*
 * Holds one copyable form of inspected data: a prefix label paired with its encoded string.
 */
package com.bririria.amethyst.commons.devtools

data class Nip19Encoding(
    val prefix: String,
    val value: String,
)
