package com.bririria.amethyst.commons.drss

/** One air-time row of a show's schedule (an entry of [DrssShowSettings.schedule]). */
data class DrssShowSlot(
    val time: String,
    val zone: String? = null,
    val part: String? = null,
)
