package com.bririria.nestsclient.moq.lite

/**
 * One data object of a track: the [group] it belongs to, its [index] within that group, and its
 * [payload] bytes (an encoded audio frame, a catalog, ...).
 */
class MoqLiteFrame(
    val group: UInt62,
    val index: Long,
    val payload: ByteArray,
)
