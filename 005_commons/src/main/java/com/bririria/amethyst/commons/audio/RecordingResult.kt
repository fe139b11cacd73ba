package com.bririria.amethyst.commons.audio

import java.nio.file.Path

/** A finished voice recording: the audio [file], its MIME type and length. */
data class RecordingResult(
    val file: Path,
    val mimeType: String,
    val durationSeconds: Int,
)
