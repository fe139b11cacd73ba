/*
 * Compresses, converts and remuxes video by running FFmpeg through an injected ProcessRunner, with
 * encode settings chosen from a probe of the source. Each public call first resolves the FFmpeg
 * path and returns early when none is located. compress and convertGif probe the source (memoized
 * for one file), build an EncodePlan, then try candidate encoders in order under a shared
 * semaphore, each attempt writing to its own temp file. A failed or non-shrinking compress falls
 * back to strip, a stream-copy remux of the source. strip takes the gate after encodeWith has
 * released it, so the fallback waits for its own permit.
 */
package com.bririria.amethyst.commons.service.upload.video

import com.bririria.amethyst.commons.notices.UploadNotice
import com.bririria.amethyst.commons.notices.UserNotice
import com.bririria.amethyst.commons.service.upload.AmethystTempDir
import com.bririria.amethyst.commons.service.uploads.CompressorQuality
import com.bririria.amethyst.commons.service.uploads.video.CompressionRule
import com.bririria.amethyst.commons.service.uploads.video.VideoCompressionRules
import com.bririria.amethyst.commons.service.uploads.video.VideoInfo
import com.bririria.amethyst.commons.util.deleteOrWarn
import com.bririria.quartz.utils.Log
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * A [VideoCompressor] backed by FFmpeg. Encode settings come from [VideoCompressionRules].
 */
class FfmpegVideoCompressor(
    private val locator: FfmpegLocator = FfmpegLocator.default,
    private val encoders: suspend (String) -> Set<String> = defaultEncoders(),
    private val probe: suspend (File) -> ProbeResult? = defaultProbe(locator),
    internal val stallTimeoutMs: Long = 60_000L,
    internal val runner: ProcessRunner = FfmpegProcesses,
    /**
     * Serializes FFmpeg runs: each encode or remux holds a permit across its whole run.
     */
    private val gate: Semaphore = FfmpegProcesses.encodeGate,
    /** Fresh output path. */
    private val tempFile: () -> File = { AmethystTempDir.createTempFile("amethyst_video_", ".mp4") },
) : VideoCompressor {
    // One-entry probe memo, keyed by path + size + mtime so a rewritten file is re-probed.
    // A failed probe is not cached, so the next caller re-probes.
    @Volatile
    private var lastProbe: Pair<Triple<String, Long, Long>, ProbeResult>? = null

    override val available: Boolean get() = locator.available

    // Yields null when probing fails; a successful probe is memoized, so a later compress of the
    // same unchanged file doesn't probe again.
    override suspend fun probe(source: File): VideoInfo? = probed(source)?.info

    override suspend fun compress(
        source: File,
        quality: CompressorQuality,
        useH265: Boolean,
        onProgress: (Double) -> Unit,
    ): VideoCompressionResult {
        // With no FFmpeg binary the result is Original with a null file and no notices.
        val ffmpeg = locator.ffmpeg ?: return VideoCompressionResult.Original(null)
        val plan = plan(source, quality)
        val candidates =
            FfmpegEncoders.candidates(
                encoders.invoke(ffmpeg),
                useH265,
            )
        // The "no encoder" reason is reported, and the source is still remuxed so a relocated copy
        // can be returned when that works.
        if (candidates.isEmpty()) return failed(source, plan.notices, "no encoder", remux = true)

        val encoded =
            when (val outcome = encodeWith(ffmpeg, source, candidates, plan.shortSide, plan, onProgress)) {
                is EncodeOutcome.Encoded -> outcome
                is EncodeOutcome.Failed -> return failed(source, plan.notices, outcome.lastStderr, remux = true)
            }

        // Only a strictly smaller output is kept: a 10 MB source encoded to 10 MB falls through to
        // the keep-original path.
        val outSize = encoded.file.length()
        val sourceSize = source.length()
        if (outSize < sourceSize) {
            // H.265 was asked for but the winning candidate isn't HEVC, e.g. the walk fell back to
            // an H.264 encoder, so the user is told.
            val hevcMissed = useH265 && !FfmpegEncoders.isHevc(encoded.encoder)
            return VideoCompressionResult.Compressed(
                file = encoded.file,
                notices = if (hevcMissed) plan.notices + UploadNotice.HevcUnavailable else plan.notices,
            )
        }

        Log.i(TAG, "Encoded ${source.name} is not smaller ($outSize ≥ $sourceSize); keeping the original")
        // The rejected encode is deleted before the remux so its temp file isn't left behind.
        encoded.file.deleteOrWarn(TAG, "oversized encode")
        val relocated = strip(source)
        return VideoCompressionResult.Original(relocated, plan.notices + UploadNotice.CompressionNotSmaller)
    }

    override suspend fun convertGif(
        source: File,
        onProgress: (Double) -> Unit,
    ): VideoCompressionResult {
        val ffmpeg = locator.ffmpeg ?: return VideoCompressionResult.Original(null)
        // GIF conversion always plans at MEDIUM quality and never requests H.265.
        val plan = plan(source, CompressorQuality.MEDIUM)
        val candidates =
            FfmpegEncoders.candidates(
                encoders.invoke(ffmpeg),
                useH265 = false,
            )
        // remux is false here, so a failed conversion returns Original with a null file.
        if (candidates.isEmpty()) return failed(source, plan.notices, "no encoder", remux = false)

        // shortSide is passed as null, so the rule's short-side cap isn't applied, and there is no
        // size check: any clean encode is returned as Compressed.
        return when (val outcome = encodeWith(ffmpeg, source, candidates, null, plan, onProgress)) {
            is EncodeOutcome.Encoded -> VideoCompressionResult.Compressed(outcome.file, plan.notices)
            is EncodeOutcome.Failed -> failed(source, plan.notices, outcome.lastStderr, remux = false)
        }
    }

    override suspend fun strip(source: File): File? {
        val ffmpeg = locator.ffmpeg ?: return null
        return gate.withPermit {
            // Remuxes the source into a fresh temp file without re-encoding.
            withTempOutput("remux of ${source.name}") { out ->
                val args = FfmpegCommandBuilder.remux(ffmpeg, source, out)
                // The progress callback ignores every line; only the stall timeout guards the run.
                val outcome = runner.run(args, {}, stallTimeoutMs)
                // Returning null makes withTempOutput delete the unused temp file.
                if (outcome.exitCode == 0) {
                    out
                } else {
                    Log.w(TAG, "Remux of ${source.name} exited ${outcome.exitCode}: ${outcome.stderrTail.trim()}")
                    null
                }
            }
        }
    }

    private suspend fun probed(source: File): ProbeResult? {
        // A file with the same path, size and mtime reuses the cached result; probing any other
        // file replaces the single entry.
        val key = Triple(source.absolutePath, source.length(), source.lastModified())
        lastProbe?.let { (cachedKey, cached) ->
            if (cachedKey == key) return cached
        }
        return probe
            .invoke(source)
            ?.also {
                // Written only when the probe returned a result.
                lastProbe = key to it
            }
    }

    private suspend fun plan(
        source: File,
        quality: CompressorQuality,
    ): EncodePlan {
        // From here source is the probe result, shadowing the File parameter, and is null when
        // probing failed.
        val source = probed(source)
        // With no probe there is no rule, so EncodePlan falls back to a 2,000,000 bps bitrate and
        // no short-side cap.
        val rule = source?.let { VideoCompressionRules.ruleFor(quality, it.info.resolution.standard) }
        // Framerate defaults to 30 without a probe; the HdrSource notice is added only when the
        // probe reports HDR.
        return EncodePlan(
            rule = rule,
            framerate = source?.info?.framerate ?: 30f,
            durationSeconds = source?.durationSeconds,
            notices = if (source?.isHdr == true) listOf(UploadNotice.HdrSource) else emptyList(),
        )
    }

    /**
     * Walks the candidate list, returning the first encode that exits cleanly.
     */
    private suspend fun encodeWith(
        ffmpeg: String,
        source: File,
        candidates: List<String>,
        shortSide: Int?,
        plan: EncodePlan,
        onProgress: (Double) -> Unit,
    ): EncodeOutcome =
        gate.withPermit {
            // Stderr of the most recent failed attempt, reported if every candidate fails.
            var lastStderr: String? = null
            for (encoder in candidates) {
                // Recomputed per candidate because the rule can give HEVC and non-HEVC encoders
                // different bitrates.
                val bitrate = plan.bitrate(FfmpegEncoders.isHevc(encoder))
                // A fresh temp file per attempt, so a failed encoder never poisons the next.
                val encoded =
                    withTempOutput("$encoder on ${source.name}") { out ->
                        val args = FfmpegCommandBuilder.encode(ffmpeg, source, out, encoder, bitrate, shortSide)
                        val duration = plan.durationSeconds
                        val outcome =
                            runner.run(
                                args,
                                { line ->
                                    // Progress lines report the encoded position in microseconds.
                                    val micros = line.substringAfter("out_time_us=", "").trim().toLongOrNull()
                                    // Progress is emitted only when the duration is known and
                                    // positive: out_time_us=15000000 on a 60 s source gives 15 /
                                    // 60 = 0.25, and values past the end clamp to 1.0. Lines
                                    // without the key parse to null and are skipped.
                                    if (micros != null && duration != null && duration > 0) {
                                        onProgress((micros / 1_000_000.0 / duration).coerceIn(0.0, 1.0))
                                    }
                                },
                                stallTimeoutMs,
                            )
                        if (outcome.exitCode == 0) {
                            out
                        } else {
                            // Only the tail of the latest non-zero exit survives; earlier failures
                            // are overwritten.
                            lastStderr = outcome.stderrTail
                            Log.w(TAG, "$encoder failed for ${source.name} (exit ${outcome.exitCode})")
                            null
                        }
                    }
                // The first clean encode ends the walk and releases the permit; the remaining
                // candidates are never tried.
                if (encoded != null) return@withPermit EncodeOutcome.Encoded(encoded, encoder)
            }
            // lastStderr is null here when every attempt threw instead of exiting non-zero,
            // because exceptions are absorbed by withTempOutput without touching it.
            EncodeOutcome.Failed(lastStderr)
        }

    private suspend fun withTempOutput(
        what: String,
        block: suspend (File) -> File?,
    ): File? {
        // Runs the block against a fresh temp file, deleting it when the block fails, throws
        // or is cancelled.
        var out: File? = null
        return try {
            // Created inside the try so a failure to create the temp file is logged and yields
            // null while out is still null.
            out = tempFile()
            block(out).also { if (it == null) out?.deleteOrWarn(TAG, "failed $what") }
        } catch (c: CancellationException) {
            // Cleanup runs in NonCancellable so the cancelled job can't skip it, then the
            // exception is rethrown so cancellation propagates.
            withContext(NonCancellable) { out?.deleteOrWarn(TAG, "failed $what") }
            throw c
        } catch (e: Exception) {
            Log.w(TAG, "$what failed", e)
            out?.deleteOrWarn(TAG, "failed $what")
            null
        }
    }

    private suspend fun failed(
        source: File,
        notices: List<UserNotice>,
        reason: String?,
        remux: Boolean,
    ): VideoCompressionResult {
        // If the remux itself fails, strip returns null and the result carries no relocated file.
        val relocated = if (remux) strip(source) else null
        return VideoCompressionResult.Original(relocated, notices + UploadNotice.VideoCompressionFailed(reason))
    }

    /** The outcome of walking the candidate encoders. */
    private sealed interface EncodeOutcome {
        class Encoded(
            val file: File,
            val encoder: String,
        ) : EncodeOutcome

        class Failed(
            val lastStderr: String?,
        ) : EncodeOutcome
    }

    /**
     * A source's output shape: its `shortSide` cap, video-bitrate rule and notices.
     */
    private class EncodePlan(
        private val rule: CompressionRule?,
        private val framerate: Float,
        val durationSeconds: Double?,
        val notices: List<UserNotice>,
    ) {
        /**
         * No rule means no cap, same as the GIF path.
         */
        val shortSide: Int? get() = rule?.shortSide

        /**
         * 2,000,000 bps is used whenever the probe failed or no rule matched.
         */
        fun bitrate(hevc: Boolean): Int = rule?.getBitrateBps(framerate, hevc) ?: 2_000_000
    }

    private companion object {
        const val TAG = "FfmpegVideoCompressor"
    }
}
