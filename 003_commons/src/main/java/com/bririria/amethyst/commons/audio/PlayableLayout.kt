package com.bririria.amethyst.commons.audio

/** How a playable card shows its sound: beside its cover picture, or over its waveform. */
enum class PlayableLayout {
    AUDIO_COVER,
    AUDIO_WAVEFORM,
}

/** A sound's loudness over its length, each value 0..1 (as a NIP-94 `waveform` gives it). */
class WaveformData(
    val wave: List<Float>,
)

private val audioTypes =
    mapOf(
        "mp3" to "MP3", "mpeg" to "MP3", "ogg" to "OGG", "oga" to "OGG", "opus" to "OPUS", "wav" to "WAV", "x-wav" to "WAV",
        "flac" to "FLAC", "m4a" to "M4A", "mp4" to "M4A", "aac" to "AAC", "webm" to "WEBM",
    )

/** A short name of the sound's format ("MP3"), from its MIME type, else its url's extension; null when neither tells. */
fun mediaFormatLabel(
    mimeType: String?,
    url: String,
): String? {
    mimeType?.substringAfter('/', "")?.substringBefore(';')?.lowercase()?.let { audioTypes[it] }?.let { return it }
    val extension = url.substringBefore('#').substringBefore('?').substringAfterLast('/').substringAfterLast('.', "").lowercase()
    return audioTypes[extension]
}
