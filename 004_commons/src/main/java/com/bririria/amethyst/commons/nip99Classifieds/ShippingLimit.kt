/*
 * Lists the shipping limit tag names that limits() reads; isRate marks tags holding a cost with an
 * optional currency and unit instead of plain values.
 */
package com.bririria.amethyst.commons.nip99Classifieds

enum class ShippingLimit(
    val tagName: String,
    val isRate: Boolean,
) {
    MIN_WEIGHT("weight-min", isRate = false),
    MAX_WEIGHT("weight-max", isRate = false),
    MIN_SIZE("dim-min", isRate = false),
    MAX_SIZE("dim-max", isRate = false),
    PER_WEIGHT("price-weight", isRate = true),
    PER_VOLUME("price-volume", isRate = true),
    PER_DISTANCE("price-distance", isRate = true),
}
