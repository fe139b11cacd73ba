/*
 * Mention display text plus a resolved user key or note id in hex, each optional.
 */
package com.bririria.amethyst.desktop.ui.note

data class ResolvedMention(
    val displayText: String,
    val pubKeyHex: String? = null,
    val noteIdHex: String? = null,
)
