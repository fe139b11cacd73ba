/*
 * Every shape holds text already formatted for display. Being sealed, any when over it must handle
 * all four shapes.
 */
package com.bririria.amethyst.commons.nip99Classifieds

/** What shipping costs, ready to show: free, one price, only an extra, or a price and an extra in other currencies. */
sealed interface ShippingCost {
    data object Free : ShippingCost

    data class Priced(
        val text: String,
    ) : ShippingCost

    data class Surcharge(
        val extra: String,
    ) : ShippingCost

    /**
     * option holds the price of the chosen option and extra holds the surcharge, both as text to
     * show.
     */
    data class Split(
        val option: String,
        val extra: String,
    ) : ShippingCost
}
