/*
 * Builds the catalog JSON that describes a broadcast's single audio track.
 */
package com.bririria.nestsclient.moq.lite

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** The catalog a broadcast publishes on its `catalog.json` track: which media tracks it carries and how they are encoded. */
object MoqLiteHangCatalog {
    /** A catalog with one Opus audio track named [track], 48 kHz, [channelCount] channels, as UTF-8 JSON. */
    fun opus48kJsonBytes(
        track: String,
        channelCount: Int,
    ): ByteArray =
        buildJsonObject {
            // Track "t" with 2 channels gives
            // {"audio":{"t":{"codec":"opus","sampleRate":48000,"numberOfChannels":2}}}.
            putJsonObject("audio") {
                putJsonObject(track) {
                    put("codec", "opus")
                    put("sampleRate", 48_000)
                    put("numberOfChannels", channelCount)
                }
            }
        }.toString().encodeToByteArray()
}
