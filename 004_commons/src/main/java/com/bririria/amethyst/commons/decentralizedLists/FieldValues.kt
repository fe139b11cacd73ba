/*
 * Checks list field values and turns them into links: web URLs, tel: and mailto: targets. An email
 * counts only with exactly one @ and no space. degreesText rounds half up to six places, drops
 * trailing zeros and prints a zero result as 0 without an exponent; for example, 12.3456789 gives
 * 12.345679.
 */
package com.bririria.amethyst.commons.decentralizedLists

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * The scheme is http or https in any case, the host is letters, digits, dots and hyphens, an
 * optional port has up to five digits, and an optional path, query or fragment has no whitespace.
 * Userinfo and bracketed hosts do not match.
 */
private val HTTP_URL = Regex("^https?://[A-Za-z0-9.-]+(:[0-9]{1,5})?([/?#]\\S*)?$", RegexOption.IGNORE_CASE)

/** A phone number may hold digits, one leading `+`, and the usual separators. */
private val PHONE = Regex("^\\+?[0-9 ()./-]+$")

/** A coordinate as map URLs take it: plain decimal with a dot, at most 6 places (about 0.1 m). */
fun degreesText(degrees: Double): String =
    BigDecimal(degrees)
        .setScale(6, RoundingMode.HALF_UP)
        .stripTrailingZeros()
        .let { if (it.signum() == 0) BigDecimal.ZERO else it }
        .toPlainString()

/** The trimmed value when it is an `http://` or `https://` URL with a host, else null. */
fun httpUrl(value: String?): String? = value?.trim()?.takeIf { HTTP_URL.matches(it) }

/** A `tel:` link for a written phone number: its digits, with a leading `+` kept; null when it is no phone number. */
fun telHref(value: String): String? {
    val text = value.trim()
    // Letters or any other characters outside the allowed set make the value no phone number.
    if (!PHONE.matches(text)) return null
    val digits = text.filter { it.isDigit() }
    // Fewer than 3 digits is too short to dial. Example: "+12 345 678" gives tel:+12345678, while
    // "(1) 2" gives null.
    if (digits.length < 3) return null
    // The plus is kept only when it comes first; the separators are dropped.
    return "tel:" + (if (text.startsWith("+")) "+" else "") + digits
}

/** The link a field value opens by the field's declared [type]: web pages, phone numbers and mail addresses; null for other types. */
fun fieldHref(
    type: String,
    value: String,
): String? =
    when (type.lowercase()) {
        "url" -> httpUrl(value)
        "tel" -> telHref(value)
        "email" -> value.trim().takeIf { it.count { c -> c == '@' } == 1 && ' ' !in it }?.let { "mailto:$it" }
        else -> null
    }
