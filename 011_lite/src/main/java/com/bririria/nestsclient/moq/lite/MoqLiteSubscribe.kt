/*
 * Carries a subscriber's SUBSCRIBE request fields and rejects out-of-range values at construction.
 */
package com.bririria.nestsclient.moq.lite

/** Subscriber-side SUBSCRIBE request. */
data class MoqLiteSubscribe(
    val id: UInt62,
    val broadcast: String,
    val track: String,
    val priority: Int,
    val ordered: Boolean,
    val maxLatencyMillis: UInt62,
    val startGroup: UInt62?,
    val endGroup: UInt62?,
) {
    init {
        // require throws IllegalArgumentException, also from copy(); priority 256 fails, while 0
        // and 255 pass.
        require(priority in 0..255) { "moq-lite priority must fit in a byte: $priority" }
        require(maxLatencyMillis >= 0L) { "maxLatencyMillis must be non-negative: $maxLatencyMillis" }
        // Null start or end groups skip the check; only non-null values must be non-negative.
        startGroup?.let { require(it >= 0L) { "startGroup must be non-negative: $it" } }
        endGroup?.let { require(it >= 0L) { "endGroup must be non-negative: $it" } }
    }
}
