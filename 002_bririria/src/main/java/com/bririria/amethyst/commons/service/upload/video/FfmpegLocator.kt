/*
 * Finds an executable ffmpeg from a setting or the PATH and looks for ffprobe as a program in the
 * same folder.
 */
package com.bririria.amethyst.commons.service.upload.video

import java.io.File

/**
 * Where the ffmpeg and ffprobe programs are: the `AMETHYST_FFMPEG` setting (the ffmpeg program's
 * path), else the first `ffmpeg` on the PATH; ffprobe is looked for beside it.
 */
class FfmpegLocator(
    val ffmpeg: String?,
) {
    val available: Boolean get() = ffmpeg != null

    /**
     * Follows the ffmpeg name's extension, so an ffmpeg ending in .exe looks for ffprobe.exe in
     * the same folder; a missing or non-executable ffprobe gives null.
     */
    val ffprobe: String? get() = ffmpeg?.let { File(File(it).parentFile, if (it.endsWith(".exe")) "ffprobe.exe" else "ffprobe").takeIf { f -> f.canExecute() }?.path }

    companion object {
        const val SETTING = "AMETHYST_FFMPEG"

        val default: FfmpegLocator by lazy { FfmpegLocator(find(System.getenv(SETTING), System.getenv("PATH"))) }

        /** The ffmpeg program named by [setting], else the first one on [path]; null when there is none. */
        fun find(
            setting: String?,
            path: String?,
        ): String? {
            // A non-blank setting decides alone: when it does not name an executable, the answer
            // is null and the PATH is not searched.
            setting?.takeIf { it.isNotBlank() }?.let { return File(it).takeIf { f -> f.canExecute() }?.path }
            // Each PATH folder is tried for ffmpeg, then ffmpeg.exe, before moving to the next
            // folder.
            return path.orEmpty().split(File.pathSeparator).filter { it.isNotBlank() }.flatMap { listOf(File(it, "ffmpeg"), File(it, "ffmpeg.exe")) }.firstOrNull { it.canExecute() }?.path
        }
    }
}
