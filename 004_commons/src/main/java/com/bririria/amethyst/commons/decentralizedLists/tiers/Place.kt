package com.bririria.amethyst.commons.decentralizedLists.tiers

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
