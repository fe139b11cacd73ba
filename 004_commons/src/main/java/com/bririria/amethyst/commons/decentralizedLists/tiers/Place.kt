package com.bririria.amethyst.commons.decentralizedLists.tiers

import com.bririria.amethyst.commons.decentralizedLists.DListHeaderView
import com.bririria.amethyst.commons.decentralizedLists.degreesText
import com.bririria.amethyst.commons.decentralizedLists.fieldHref
import com.bririria.amethyst.commons.decentralizedLists.httpUrl
import com.bririria.amethyst.commons.decentralizedLists.telHref
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * A restaurant / food-and-drink place item with its structured fields.
 */
data class Place(
    val name: String,
    val category: String?,
    val cuisine: String?,
    val description: String?,
    val address: String?,
    val locality: String?,
    val region: String?,
    val postalCode: String?,
    val country: String?,
    val lat: Double?,
    val lon: Double?,
    val website: String?,
    val phone: String?,
    val call: String?,
    val hours: String?,
    val bitcoin: String?,
    val priceRange: Int?,
    val menu: String?,
    val reservations: String?,
    val source: String?,
)

private val WHITESPACE = Regex("\\s+")

/** A zip+4 `12345-6789` reads as the plain five-digit `12345`. */
private val ZIP_PLUS_FOUR = Regex("""^(\d{5})-\d{4}$""")

/** A 24-hour `H:MM` instant of a rule. Hours up to `24` are allowed. */
private val TIME = Regex("""^(\d{1,2}):(\d{2})$""")

/**
 * A comma between two rules is not a comma between day names: the next
 * rule's days start with a two-letter day token, never with a digit.
 */
private val ADDITIONAL_RULE = Regex("(?<=\\d)\\s*,\\s*(?=[A-Za-z]{2}\\b)")

/** Holiday tokens, which the reading skips. */
private val HOLIDAYS = setOf("ph", "sh")

/** `DAYS  TIMES`: the days up to the first blank, the times after it. */
private val RULE = Regex("^([A-Za-z]{2}(?:-[A-Za-z]{2})?(?:,[A-Za-z]{2}(?:-[A-Za-z]{2})?)*)\\s+(.+)$")

/** Earth's mean radius in kilometres. */
private const val EARTH_RADIUS_KM = 6371.0

/**
 * Gathers one item's `place` view into a [Place], or null when the
 * item carries no `name` to label it by.
 */
fun placeOf(
    item: Array<Array<String>>,
    definition: DListHeaderView,
): Place? {
    fun read(name: String): String? = item.declaredValue(definition, name)
    val name = read("name") ?: return null
    val phone = read("phone")
    val phoneType = definition.field("phone")?.type
    return Place(
        name = name,
        category = read("category"),
        cuisine = read("cuisine"),
        description = read("description"),
        address = read("address"),
        locality = read("locality"),
        region = read("region"),
        postalCode = read("postal-code"),
        country = read("country"),
        lat = read("lat")?.toDoubleOrNull()?.takeIf { it in -90.0..90.0 },
        lon = read("lon")?.toDoubleOrNull()?.takeIf { it in -180.0..180.0 },
        website = httpUrl(read("website")),
        phone = phone,
        // A `tel`-typed field builds its link through the field's type; otherwise the link is derived.
        call = phone?.let { if (phoneType == "tel") fieldHref(phoneType, it) else telHref(it) },
        hours = read("opening-hours"),
        bitcoin = read("accepts-bitcoin"),
        priceRange = read("price-range")?.toIntOrNull()?.takeIf { it in 1..4 },
        menu = httpUrl(read("menu")),
        reservations = httpUrl(read("reservations")),
        source = read("source"),
    )
}

/** Reads a stored label as a label: `coffee_shop` is the words `Coffee shop`. */
fun categoryWords(value: String?): String? {
    val raw = value?.trim()?.replace('_', ' ') ?: return null
    if (raw.isEmpty()) return null
    // Only the first character is uppercased. The rest keeps its stored case.
    return raw.substring(0, 1).uppercase() + raw.substring(1)
}

/** "Coffee shop · Ramen" — the `category` idea, then `cuisine`. */
fun Place.kindWords(): String? =
    listOfNotNull(categoryWords(category), categoryWords(cuisine))
        .joinToString(" · ")
        .takeIf { it.isNotEmpty() }

/**
 * A Google Maps directions URL to the place, or null without coordinates.
 */
fun Place.directionsUrl(): String? {
    val destination = lat ?: return null
    val longitude = lon ?: return null
    return "https://www.google.com/maps/dir/?api=1&destination=${degreesText(destination)}%2C${degreesText(longitude)}"
}

/**
 * An OpenStreetMap temporary-marker URL at the place, or null without
 * coordinates. The hash zoom is 18: the reader lands tight on the place.
 */
fun Place.mapUrl(): String? {
    val latitude = lat ?: return null
    val longitude = lon ?: return null
    val lat = degreesText(latitude)
    val lon = degreesText(longitude)
    return "https://www.openstreetmap.org/?mlat=$lat&mlon=$lon#map=18/$lat/$lon"
}

/** `accepts-bitcoin`, read whether the view normalized the answer or not. */
fun bitcoinPaymentOf(value: String?): BitcoinPayment? =
    when (value?.trim()?.lowercase()) {
        // Any answer that is not a listed negative falls through to UNSPECIFIED rather than null.
        null, "", "0", "no", "none", "false" -> null
        "both" -> BitcoinPayment.BOTH
        "onchain", "on-chain" -> BitcoinPayment.ONCHAIN
        "lightning" -> BitcoinPayment.LIGHTNING
        else -> BitcoinPayment.UNSPECIFIED
    }

/**
 * The address the place prints, as lines: the street, then the city,
 * state and postal code, one space between the last two.
 *
 * The `address` field may also hold the city and code that `locality`
 * and `postal-code` repeat, so the address is peeled back over its own
 * tail whenever that tail repeats one of those fields.
 */
fun Place.addressLines(): List<String> {
    val city = locality?.trim()?.takeIf { it.isNotEmpty() }
    val state = region?.trim()?.takeIf { it.isNotEmpty() }
    val zip = postalCode?.trim()?.takeIf { it.isNotEmpty() }
    var street = address?.trim()?.takeIf { it.isNotEmpty() }
    var postal: String? = null
    val cityWords = city?.let { WHITESPACE.split(it) }
    // Peels one repeated tail off the words: the postal code, or the city's words.
    fun strip(words: MutableList<String>): Boolean {
        val tail = words.lastOrNull() ?: return false
        // A zip+4 tail such as "62704-1234" also counts as the postal code, and it is the form
        // that gets printed.
        if (zip != null && (tail == zip || tail.startsWith("$zip-"))) {
            postal = words.removeAt(words.lastIndex)
            return true
        }
        if (city != null && cityWords != null && words.size > cityWords.size) {
            val tailWords = words.takeLast(cityWords.size)
            if (tailWords.joinToString(" ").equals(city, ignoreCase = true)) {
                repeat(cityWords.size) { words.removeAt(words.lastIndex) }
                return true
            }
        }
        return false
    }
    street?.let {
        val words = WHITESPACE.split(it).toMutableList()
        // At least one word always stays, and a city is stripped only when a word remains before
        // it. "12 Main St, Springfield 62704", with that city and code, reduces to "12 Main St,".
        // The trailing comma is then dropped.
        while (words.size > 1 && strip(words)) Unit
        street = words.joinToString(" ").removeSuffix(",").trimEnd(',', ' ').takeIf { it.isNotEmpty() }
    }
    // A zip+4 prints as its five digits.
    val code = (postal ?: zip)?.let { ZIP_PLUS_FOUR.replace(it, "$1") }
    val stateLine = listOfNotNull(state, code).joinToString(" ").takeIf { it.isNotEmpty() }
    val cityLine = listOfNotNull(city, stateLine).joinToString(", ").takeIf { it.isNotEmpty() }
    return listOfNotNull(street, cityLine)
}

/** One `H:MM` instant, as minutes since the place's midnight. */
private fun minutesOf(text: String): Int? {
    val match = TIME.find(text.trim()) ?: return null
    val hour = match.groupValues[1].toInt()
    val minute = match.groupValues[2].toInt()
    // 24:00 is accepted as 1440, so a span can close at midnight.
    return if (hour <= 24 && minute <= 59) hour * 60 + minute else null
}

/** The weekdays of a rule's day list, ranges expanded, or null on an unknown day. */
private fun daysOf(text: String): List<Weekday>? {
    val days = mutableListOf<Weekday>()
    for (part in text.split(',')) {
        val token = part.trim().lowercase()
        // A holiday-only rule has no weekdays left, so it never applies.
        if (token in HOLIDAYS) continue
        val ends = part.trim().split('-')
        when (ends.size) {
            1 -> days += Weekday.of(ends[0]) ?: return null
            2 -> {
                val start = Weekday.of(ends[0]) ?: return null
                val end = Weekday.of(ends[1]) ?: return null
                var day = start
                while (true) {
                    days += day
                    if (day == end) break
                    day = day.plus(1)
                }
            }
            else -> return null
        }
    }
    return days
}

/** `H:MM-H:MM,…` as day-relative spans, or null the moment one reads unclearly. */
private fun spansOf(text: String): List<Span>? {
    val spans = mutableListOf<Span>()
    for (part in text.split(',')) {
        val ends = part.trim().split('-')
        if (ends.size != 2) return null
        val open = minutesOf(ends[0]) ?: return null
        var close = minutesOf(ends[1]) ?: return null
        // A close at or before the open runs into the next day. 22:00-02:00 becomes 1320..1560,
        // and 09:00-09:00 becomes a full 24 hours, 540..1980.
        if (close <= open) close += 1440
        spans += Span(open, close)
    }
    return spans
}

/**
 * Reads one item's `opening-hours` as the seven-day week, or null when
 * the field is unwritten or a rule cannot be read.
 */
fun parseOpeningHours(text: String?): Map<Weekday, List<Span>>? {
    val trimmed = text?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    if (trimmed == "24/7") return Weekday.entries.associateWith { listOf(Span(0, 1440)) }
    val week = Weekday.entries.associateWith { emptyList<Span>() }.toMutableMap()
    // Both ';' and a comma that ends one rule's times separate rules. "Mo-Fr 09:00-17:00, Sa
    // 10:00-14:00" reads as two rules.
    for (rule in trimmed.split(';').flatMap { it.split(ADDITIONAL_RULE) }) {
        val clause = rule.trim()
        if (clause.isEmpty()) continue
        // A third letter means a longer word, not the PH or SH holiday token, so only a bare
        // token, or one followed by a space, comma or hyphen, skips the clause.
        if (clause.take(2).lowercase() in HOLIDAYS && (clause.length == 2 || !clause[2].isLetter())) continue
        val match = RULE.find(clause)
        // A clause without a day list, such as "09:00-17:00", applies to every day.
        val days = if (match != null) daysOf(match.groupValues[1]) ?: return null else Weekday.entries
        if (days.isEmpty()) continue
        val times = (if (match != null) match.groupValues[2] else clause).trim().lowercase()
        val spans = if (times == "off" || times == "closed") emptyList() else spansOf(times) ?: return null
        // A later rule replaces an earlier rule's spans for the same day rather than adding to
        // them.
        for (day in days) week[day] = spans
    }
    return week
}

/**
 * Whether the place is open at [minutes] on [day]. Yesterday's span that
 * carries past midnight is answered first: in the early hours it is the
 * evening that is still open, not the morning.
 */
fun openingStatus(
    week: Map<Weekday, List<Span>>,
    day: Weekday,
    minutes: Int,
): OpeningStatus {
    val carried =
        week[day.plus(-1)].orEmpty().firstOrNull { it.close > 1440 && minutes < it.close - 1440 }
    if (carried != null) return openUntil(week, day, carried.close - 1440)
    // A span opening at 24:00 is never open here: the next day's pass
    // reads it as carried past midnight.
    val today = week[day].orEmpty()
    val open = today.firstOrNull { minutes >= it.open && minutes < it.close }
    if (open != null) return openUntil(week, day, open.close)
    val upcoming = today.filter { it.open > minutes }.minByOrNull { it.open }
    if (upcoming != null) return OpeningStatus.Closed(upcoming.open, day)
    // The loop reaches ahead = 7, so the same weekday next week is also considered.
    for (ahead in 1..7) {
        val next = day.plus(ahead)
        val later = week[next].orEmpty().minByOrNull { it.open }
        if (later != null) return OpeningStatus.Closed(later.open, next)
    }
    // No day of the week has any span.
    return OpeningStatus.Closed(null, null)
}

/**
 * The end of the span open at [close], day-relative: a span that closes
 * at midnight extends through the next day's span that opens at 00:00,
 * for up to a week; past that the place has no closing time.
 */
private fun openUntil(
    week: Map<Weekday, List<Span>>,
    day: Weekday,
    close: Int,
): OpeningStatus.Open {
    var till = close
    repeat(7) {
        // Only a close that lands exactly on a midnight can chain into the next day's 00:00 span.
        if (till % 1440 != 0) return OpeningStatus.Open(till)
        val carry = week[day.plus(till / 1440)].orEmpty().find { it.open == 0 } ?: return OpeningStatus.Open(till)
        // The carried span's close is relative to its own midnight, and till is a whole number of
        // days here. Mon 18:00-24:00 followed by Tue 00:00-02:00 gives 1440 + 120 = 1560, relative
        // to Monday.
        till += carry.close
    }
    // Seven midnights were chained in a row, so the place is treated as open without a closing
    // time.
    return OpeningStatus.Open(null)
}

/** Minutes since midnight, as the view prints an hour. */
fun clockWords(minutes: Int): String {
    // Closes past midnight wrap around, so 1560 prints as 02:00 and 1440 prints as 00:00.
    val t = minutes.mod(1440)
    return "${(t / 60).toString().padStart(2, '0')}:${(t % 60).toString().padStart(2, '0')}"
}

/** A day's spans as the view prints them: "09:00–13:00, 17:00–23:00". */
fun spansWords(spans: List<Span>): String = spans.joinToString(", ") { "${clockWords(it.open)}–${clockWords(it.close)}" }

/** The place's local weekday and minute, from the reader's UTC clock. */
fun placeLocalTime(
    lon: Double,
    epochSeconds: Long,
): Pair<Weekday, Int> {
    // The offset is the longitude's nearest whole hour.
    val offsetMinutes = (lon / 15).roundToInt() * 60
    // Longitude -74 gives -74 / 15 = -4.93, rounded to -5 hours, which is -300 minutes.
    val local = epochSeconds / 60 + offsetMinutes
    // floorDiv and floorMod keep instants before the epoch on the right day and minute.
    val days = Math.floorDiv(local, 1440L)
    // The epoch is a Thursday.
    return Weekday.TH.plus(Math.floorMod(days, 7L).toInt()) to Math.floorMod(local, 1440L).toInt()
}

/** Kilometres between two coordinates, over a spherical Earth. */
fun distanceKm(
    lat1: Double,
    lon1: Double,
    lat2: Double,
    lon2: Double,
): Double {
    val toRad = Math.PI / 180
    val sinDLat = sin((lat2 - lat1) * toRad / 2)
    val sinDLon = sin((lon2 - lon1) * toRad / 2)
    val a = sinDLat * sinDLat + cos(lat1 * toRad) * cos(lat2 * toRad) * sinDLon * sinDLon
    // This is the haversine formula. One degree of latitude comes to about 2π·6371/360 ≈ 111.2 km.
    return 2 * EARTH_RADIUS_KM * atan2(sqrt(a), sqrt(1 - a))
}
