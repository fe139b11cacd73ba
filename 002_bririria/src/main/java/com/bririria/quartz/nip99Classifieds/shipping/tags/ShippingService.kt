/*
 * Maps the `service` codes to constants.
 */
package com.bririria.quartz.nip99Classifieds.shipping.tags

/** The `service` a shipping option offers. */
enum class ShippingService(
    val code: String,
) {
    STANDARD("standard"),
    EXPRESS("express"),
    OVERNIGHT("overnight"),
    PICKUP("pickup"),
    ;

    companion object {
        /**
         * Exact, case-sensitive match: `Express` gives null, as does any unknown code.
         */
        fun of(code: String): ShippingService? = entries.firstOrNull { it.code == code }
    }
}
