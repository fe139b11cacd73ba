/*
 * Runs external programs under a watchdog. Both output streams are drained on daemon threads,
 * every line resets a shared last-output time, and the waiting loop kills the process once nothing
 * has been written for the stall timeout. Standard output lines reach the caller as they arrive,
 * while standard error keeps only its last lines for the result. captureStdout builds on run to
 * collect the output and turns start failures and nonzero exits into null.
 */
package com.bririria.amethyst.commons.service.upload.video

import com.bririria.quartz.utils.Log
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Semaphore

/** Runs ffmpeg and ffprobe as processes; one encode at a time through [encodeGate]. */
object FfmpegProcesses : ProcessRunner {
    /** One permit: encodes and remuxes run one after the other. */
    val encodeGate = Semaphore(1)

    /**
     * Enough stderr lines to show why ffmpeg failed without keeping its whole log.
     */
    private const val STDERR_TAIL_LINES = 20

    override suspend fun run(
        args: List<String>,
        onLine: (String) -> Unit,
        stallTimeoutMs: Long,
    ): ProcessOutcome =
        runInterruptible(Dispatchers.IO) {
            val process = ProcessBuilder(args).start()
            val lastOutput = AtomicLong(System.currentTimeMillis())
            // Shared between the stderr thread and the result, so every access takes its lock.
            val tail = ArrayDeque<String>()
            val errReader =
                thread(isDaemon = true) {
                    process.errorStream.bufferedReader().forEachLine { line ->
                        lastOutput.set(System.currentTimeMillis())
                        synchronized(tail) {
                            tail.addLast(line)
                            if (tail.size > STDERR_TAIL_LINES) tail.removeFirst()
                        }
                    }
                }
            val outReader =
                thread(isDaemon = true) {
                    process.inputStream.bufferedReader().forEachLine { line ->
                        lastOutput.set(System.currentTimeMillis())
                        onLine(line)
                    }
                }
            try {
                // Polls every 200 ms. After destroyForcibly the loop keeps waiting until the
                // process has ended, so exitValue is available below.
                while (!process.waitFor(200, TimeUnit.MILLISECONDS)) {
                    if (System.currentTimeMillis() - lastOutput.get() > stallTimeoutMs) {
                        Log.w("FfmpegProcesses", "${args.first()} wrote nothing for $stallTimeoutMs ms; stopping it")
                        process.destroyForcibly()
                    }
                }
            } finally {
                // runInterruptible interrupts waitFor on cancellation, and this line then kills
                // the process instead of leaving it running.
                if (process.isAlive) process.destroyForcibly()
            }
            // Gives each reader up to a second to deliver trailing lines before the tail is read.
            outReader.join(1000)
            errReader.join(1000)
            ProcessOutcome(process.exitValue(), synchronized(tail) { tail.joinToString("\n") })
        }

    /** The stdout of [args], or null when the run fails; [what] names it in the log under [tag]. */
    suspend fun captureStdout(
        args: List<String>,
        stallTimeoutMs: Long,
        tag: String,
        what: String,
    ): String? {
        val out = StringBuilder()
        val outcome =
            try {
                run(args, { out.appendLine(it) }, stallTimeoutMs)
            } catch (e: java.io.IOException) {
                // A program that cannot be started makes ProcessBuilder.start throw IOException;
                // it is logged here and turned into null.
                Log.w(tag, "$what could not start", e)
                return null
            }
        // A nonzero exit yields null, with the stderr tail written to the log.
        if (outcome.exitCode != 0) {
            Log.w(tag, "$what exited ${outcome.exitCode}: ${outcome.stderrTail.trim()}")
            return null
        }
        return out.toString()
    }
}
