/*
 * Carries the publisher's accepted-subscription fields and applies the same range checks as the
 * SUBSCRIBE request when built.
 */
package com.bririria.nestsclient.moq.lite

/** Publisher-side `SUBSCRIBE_OK` (header byte `0x0`). */
data class MoqLiteSubscribeOk(
    val priority: Int,
    val ordered: Boolean,
    val maxLatencyMillis: UInt62,
    val startGroup: UInt62?,
    val endGroup: UInt62?,
) {
    init {
        require(priority in 0..255) { "moq-lite priority must fit in a byte: $priority" }
        // A maxLatencyMillis of 0 passes; any negative value throws IllegalArgumentException.
        require(maxLatencyMillis >= 0L) { "maxLatencyMillis must be non-negative: $maxLatencyMillis" }
        // A null group skips its check; for example, startGroup = -1 throws, while null does not.
        startGroup?.let { require(it >= 0L) { "startGroup must be non-negative: $it" } }
        endGroup?.let { require(it >= 0L) { "endGroup must be non-negative: $it" } }
    }
}
