/*
 * Declares how an outside program is run: the runner hands each stdout line to a callback and
 * answers a ProcessOutcome once the process ends or is killed for stalling.
 */
package com.bririria.amethyst.commons.service.upload.video

/** How a run of an outside program ended: its exit code and the last lines it wrote to stderr. */
class ProcessOutcome(
    val exitCode: Int,
    val stderrTail: String,
)

/** Runs an outside program, handing each stdout line to the caller; a run silent for the stall timeout is killed. */
interface ProcessRunner {
    suspend fun run(
        args: List<String>,
        onLine: (String) -> Unit,
        stallTimeoutMs: Long,
    ): ProcessOutcome
}
