/*
 * Names the two encryption schemes an Encrypted content shape can report.
 */
package com.bririria.amethyst.commons.rendering.unknown

enum class EncryptionScheme {
    NIP04,
    NIP44,
}
