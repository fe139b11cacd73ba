/*
 * Defines the string keys used for place attributes and collects them in ALL, a read-only set for
 * checking whether a given key is one of these known fields.
 */
package com.bririria.amethyst.commons.decentralizedLists.tiers

/**
 * Well-known place field keys.
 */
object PlaceFields {
    const val NAME = "name"
    const val CATEGORY = "category"
    const val CUISINE = "cuisine"

    const val DESCRIPTION = "description"
    const val ADDRESS = "address"
    const val LOCALITY = "locality"
    const val REGION = "region"
    const val POSTAL_CODE = "postal-code"
    const val COUNTRY = "country"
    const val LAT = "lat"
    const val LON = "lon"

    const val WEBSITE = "website"
    const val PHONE = "phone"
    const val HOURS = "opening-hours"

    const val BITCOIN = "accepts-bitcoin"
    const val PRICE_RANGE = "price-range"
    const val MENU = "menu"
    const val RESERVATIONS = "reservations"

    const val IMAGE = "image"
    const val LICENSE = "license"
    const val SOURCE = "source"

    /**
     * ALL lists each of the 21 constants above, so a new key must also be added here to pass
     * membership checks. Matching is exact: "postal-code" is found, but "postal_code" or
     * "Postal-Code" is not.
     */
    val ALL =
        setOf(
            NAME,
            CATEGORY,
            CUISINE,
            DESCRIPTION,
            ADDRESS,
            LOCALITY,
            REGION,
            POSTAL_CODE,
            COUNTRY,
            LAT,
            LON,
            WEBSITE,
            PHONE,
            HOURS,
            BITCOIN,
            PRICE_RANGE,
            MENU,
            RESERVATIONS,
            IMAGE,
            LICENSE,
            SOURCE,
        )
}
