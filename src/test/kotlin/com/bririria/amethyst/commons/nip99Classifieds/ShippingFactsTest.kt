/*
 * Checks the helpers that turn classified-listing events into the shipping facts a screen shows:
 * the cost from a base price and an extra, a delivery time range, a shipping option's countries
 * and limits, a country summary, a name read from a d tag, and whether a collection holds a
 * listing. Events are signed by one merchant key at a fixed time and parsed back from JSON, so
 * each can be cast to its kind's class.
 */
package com.bririria.amethyst.commons.nip99Classifieds

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.quartz.nip99Classifieds.ClassifiedsEvent
import com.bririria.quartz.nip99Classifieds.collection.ProductCollectionEvent
import com.bririria.quartz.nip99Classifieds.shipping.ShippingOptionEvent
import com.bririria.quartz.nip99Classifieds.shipping.tags.DurationTag
import com.bririria.quartz.nip99Classifieds.tags.PriceTag
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ShippingFactsTest {
    private val merchant = NostrSignerInternal(KeyPair())

    /**
     * Parsing the signed event back from JSON makes fromJson pick the class for the kind, which
     * the callers then cast to.
     */
    private fun event(
        kind: Int,
        vararg tags: Array<String>,
    ): Event = Event.fromJson(merchant.signSync<Event>(1_700_000_000, kind, arrayOf(*tags), "").toJson())

    @Test
    fun aShippingCostIsFreePricedASurchargeOrSplitByCurrency() {
        // A zero price gives Free, not "0.00 USD".
        assertEquals(ShippingCost.Free, shippingCost(PriceTag("0", "USD"), null, "USD"))
        // The currency is uppercased and the amount shown with two decimals: 5.5 becomes 5.50.
        assertEquals(ShippingCost.Priced("5.50 USD"), shippingCost(PriceTag("5.5", "usd"), null, "USD"))
        // An extra in the product's currency adds up; in another currency both show.
        assertEquals(ShippingCost.Priced("7.50 USD"), shippingCost(PriceTag("5.5", "USD"), "2", "usd"))
        // In another currency the two stay apart; "sats" is shown as SAT, without decimals.
        assertEquals(ShippingCost.Split("5.50 USD", "2000 SAT"), shippingCost(PriceTag("5.5", "USD"), "2000", "sats"))
        // No usable base: the extra alone, or nothing.
        assertEquals(ShippingCost.Surcharge("3 EUR"), shippingCost(PriceTag("n/a", "EUR"), "3", "EUR"))
        // With no base and a negative extra there is nothing to show.
        assertNull(shippingCost(null, "-1", "EUR"))
    }

    @Test
    fun aDurationOrdersItsBoundsAndRefusesAnUnknownUnit() {
        // The bounds 5 and 2 are stored in order, 2 then 5, and "d" reads as DAYS.
        val swapped = DurationTag("5", "2", "d").toShippingDuration()!!
        assertEquals(ShippingDuration(2.0, 5.0, ShippingDurationUnit.DAYS), swapped)
        // The range is written with an en dash, and the plural form follows the upper bound, 5.
        assertEquals("2–5" to 5, swapped.range() to swapped.pluralCount())
        // With only one bound the range is a single number; the uppercase "W" is still accepted.
        val one = DurationTag(null, "1", "W").toShippingDuration()!!
        assertEquals("1" to 1, one.range() to one.pluralCount())
        // "M" is not a known unit, so no duration is made.
        assertNull(DurationTag("1", "2", "M").toShippingDuration())
    }

    @Test
    fun anOptionReadsItsLimitsCountriesAndName() {
        val option =
            event(
                30406,
                arrayOf("d", "eu-standard-shipping"),
                arrayOf("price", "4", "EUR"),
                arrayOf("country", "de", "fr", "DE"),
                arrayOf("weight-max", "2", "kg"),
                arrayOf("price-weight", "1.5", "kg"),
                arrayOf("price-distance", "0", "km"),
            ) as ShippingOptionEvent
        // Codes are uppercased and deduplicated in first-seen order: de, fr, DE gives DE, FR.
        assertEquals(listOf("DE", "FR"), option.countryCodes())
        // Per-weight prices take the option's currency with two decimals; the zero per-distance
        // price adds no limit.
        assertEquals(
            listOf(ShippingLimitFact(ShippingLimit.MAX_WEIGHT, "2 kg"), ShippingLimitFact(ShippingLimit.PER_WEIGHT, "1.50 EUR / kg")),
            option.limits(),
        )
        // The first four names, then "+" and the count of the rest: six names give +2.
        assertEquals("A, B, C, D +2", countriesSummary(listOf("A", "B", "C", "D", "E", "F")))
        // Hyphens become spaces and only the first letter is capitalized.
        assertEquals("Eu standard shipping", shippingNameFromD("eu-standard-shipping"))
        // A UUID-shaped d tag yields no name.
        assertNull(shippingNameFromD("3f2a9c0e-77b1-4d6e-9a51-0c2d8e1f4b6a"))
    }

    @Test
    fun aCollectionAcknowledgesOnlyTheListingsItHolds() {
        val listing = event(30402, arrayOf("d", "mug")) as ClassifiedsEvent
        // The address names the listing's kind, author and d tag; the author key in uppercase
        // still matches, so the comparison ignores case.
        val holds = event(30405, arrayOf("d", "kitchen"), arrayOf("a", "30402:${merchant.pubKey.uppercase()}:mug")) as ProductCollectionEvent
        // The same author and kind but a different d tag do not match.
        val other = event(30405, arrayOf("d", "garden"), arrayOf("a", "30402:${merchant.pubKey}:rake")) as ProductCollectionEvent
        assertTrue(acknowledges(holds, listing))
        assertFalse(acknowledges(other, listing))
    }
}
