/*
 * Turns loosely formatted shipping tags into display values: costs, delivery durations, limits,
 * destination codes and a readable option name. Every number goes through parseMarketAmount, so
 * malformed, negative or non-finite text becomes null, which callers treat as absent rather than
 * as an error.
 */
package com.bririria.amethyst.commons.nip99Classifieds

import com.bririria.amethyst.commons.nip15Marketplace.formatMarketPrice
import com.bririria.amethyst.commons.nip15Marketplace.marketCurrencyLabel
import com.bririria.quartz.nip99Classifieds.shipping.ShippingOptionEvent
import com.bririria.quartz.nip99Classifieds.shipping.tags.DurationTag
import com.bririria.quartz.nip99Classifieds.tags.PriceTag
import kotlin.math.round

private val DECIMAL = Regex("^\\s*(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][+-]?\\d+)?\\s*$")

/**
 * The regex admits only unsigned forms such as "3", "3.", ".5" or "2e3", so negatives never parse;
 * "1e400" passes the regex but becomes infinity and is dropped by isFinite.
 */
fun parseMarketAmount(text: String?): Double? {
    if (text == null || !DECIMAL.matches(text)) return null
    val value = text.trim().toDoubleOrNull() ?: return null
    return if (value.isFinite() && value >= 0.0) value else null
}

private fun PriceTag.amountAndCurrency(): Pair<Double, String>? {
    val value = parseMarketAmount(amount) ?: return null
    val currency = currency?.trim()?.ifEmpty { null } ?: return null
    return value to currency
}

fun shippingCost(
    price: PriceTag?,
    extra: String?,
    productCurrency: String?,
): ShippingCost? {
    // A zero or unparseable surcharge counts as none, so a free base stays Free.
    val extraCost = parseMarketAmount(extra)?.takeIf { it > 0.0 }
    val base = price?.amountAndCurrency()
    if (base == null) return extraCost?.let { ShippingCost.Surcharge(formatMarketPrice(it, productCurrency)) }
    val (baseValue, baseCurrency) = base
    if (extraCost == null) {
        return if (baseValue == 0.0) ShippingCost.Free else ShippingCost.Priced(formatMarketPrice(baseValue, baseCurrency))
    }
    val productCode = marketCurrencyLabel(productCurrency)
    val baseCode = marketCurrencyLabel(baseCurrency)
    // Amounts are added only when both currencies map to the same non-null label, e.g. base 5 plus
    // extra 2.5 gives Priced 7.5; otherwise each part keeps its own currency.
    return if (productCode != null && productCode == baseCode) {
        // rounded to 8 decimals to drop floating-point noise from the sum
        val total = round((baseValue + extraCost) * 1e8) / 1e8
        ShippingCost.Priced(formatMarketPrice(total, baseCurrency))
    } else {
        ShippingCost.Split(formatMarketPrice(baseValue, baseCurrency), formatMarketPrice(extraCost, productCurrency))
    }
}

fun DurationTag.toShippingDuration(): ShippingDuration? {
    val unit = when (unit.trim().uppercase()) {
        "H" -> ShippingDurationUnit.HOURS
        "D" -> ShippingDurationUnit.DAYS
        "W" -> ShippingDurationUnit.WEEKS
        else -> return null
    }
    val minValue = parseMarketAmount(min)
    val maxValue = parseMarketAmount(max)
    // Reversed bounds are swapped, so min "5" and max "2" give 2 to 5; with one bound, both ends
    // equal it.
    val low = when {
        minValue != null && maxValue != null -> minOf(minValue, maxValue)
        minValue != null -> minValue
        maxValue != null -> maxValue
        else -> return null
    }
    val high = if (minValue != null && maxValue != null) maxOf(minValue, maxValue) else low
    return ShippingDuration(min = low, max = high, unit = unit)
}

fun ShippingOptionEvent.limits(): List<ShippingLimitFact> {
    val optionCurrency = price()?.currency?.trim()?.ifEmpty { null }
    // Only the first tag with this name and at least one value is used, and results follow the
    // enum's declaration order.
    return ShippingLimit.entries.mapNotNull { limit ->
        val tag = tags.firstOrNull { tag: Array<String> -> tag.size > 1 && tag[0] == limit.tagName }
            ?: return@mapNotNull null
        if (!limit.isRate) {
            val value = tag.drop(1).take(2).map { it.trim() }.filter { it.isNotEmpty() }
            if (value.isEmpty()) null else ShippingLimitFact(limit, value.joinToString(" "))
        } else {
            val cost = parseMarketAmount(tag[1])?.takeIf { it > 0.0 } ?: return@mapNotNull null
            // Trailing blanks are dropped: two remaining values mean currency then unit, while one
            // means a unit priced in the option's own currency.
            val rest = tag.drop(2).map { it.trim() }.dropLastWhile { it.isEmpty() }
            val currency = if (rest.size > 1) rest[0] else optionCurrency
            val perUnit = if (rest.size > 1) rest[1] else rest.firstOrNull()
            val price = formatMarketPrice(cost, currency)
            ShippingLimitFact(limit, if (perUnit.isNullOrEmpty()) price else "$price / $perUnit")
        }
    }
}

fun ShippingOptionEvent.countryCodes(): List<String> =
    countries().map { it.trim() }
        .filter { it.isNotEmpty() }
        .map { if (it.length <= 3) it.uppercase() else it }
        .distinctBy { it.lowercase() }

fun ShippingOptionEvent.regionCodes(): List<String> =
    regions().map { it.trim() }
        .filter { it.isNotEmpty() }
        .distinct()

fun countriesSummary(countries: List<String>, max: Int = 4): String? {
    if (countries.isEmpty()) return null
    val head = countries.take(max).joinToString(", ")
    // Six entries with max 4 give "A, B, C, D +2".
    val extra = countries.size - max
    return if (extra > 0) "$head +$extra" else head
}

fun shippingNameFromD(d: String): String? {
    val cleaned = d.trim()
    // Rejects text without three consecutive ASCII letters, long hex-or-dash strings and runs of
    // nine or more digits; "express-post" becomes "Express post".
    if (!cleaned.contains(Regex("[a-zA-Z]{3}"))) return null
    val looksRandom =
        cleaned.matches(Regex("^[0-9a-fA-F-]{16,}$")) ||
            cleaned.contains(Regex("\\d{9,}"))
    if (looksRandom) return null
    val words = cleaned.replace(Regex("[-_]+"), " ").trim()
    if (words.isEmpty()) return null
    return words[0].uppercaseChar() + words.substring(1)
}
