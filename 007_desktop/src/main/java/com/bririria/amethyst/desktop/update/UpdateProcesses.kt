/*
 * Runs the external processes an update needs. runCapturing waits for a command with a timeout and
 * collects its merged output. spawnDetached starts a process that keeps running after the app
 * exits. UpdateHelperScripts writes a shell or PowerShell script and builds the command line that
 * passes it the app's pid, a mode and the paths to act on. The scripts wait for that pid to end
 * before touching any files, so they only proceed once the app has exited.
 */
package com.bririria.amethyst.desktop.update

import java.io.File
import java.util.concurrent.TimeUnit

/** Runs [command] and returns its exit code (-1 when it timed out) with its output and errors. */
internal fun runCapturing(
    command: Array<String>,
    timeoutSeconds: Long = 60,
): Pair<Int, String> {
    val process = ProcessBuilder(*command).redirectErrorStream(true).start()
    val output = StringBuilder()
    // Output is drained on a separate thread during the wait so the process can't block on a full
    // pipe; stderr is already merged into stdout.
    val reader = Thread { output.append(process.inputStream.bufferedReader().readText()) }.apply { start() }
    if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
        process.destroyForcibly()
        return -1 to "timed out"
    }
    // After exit, the reader gets up to one second to finish before the collected text is
    // returned.
    reader.join(1000)
    return process.exitValue() to output.toString()
}

/** Runs [command], ignoring how it ends. */
internal fun runQuietly(
    command: Array<String>,
    timeoutSeconds: Long,
) {
    // Exceptions are dropped as well as exit codes, e.g. when the executable can't be started.
    runCatching { runCapturing(command, timeoutSeconds) }
}

/** Starts [command] apart from this process, its output going to [log], so it outlives the app. */
internal fun spawnDetached(
    command: List<String>,
    log: File,
) {
    // Output is appended to the log file rather than piped, so nothing in the app has to read it.
    ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start()
}

/**
 * The helper scripts that finish an update once the app has quit: they wait for the app's
 * process to end, then put the new version in place (`launch`: nothing more; `swap`: the new
 * folder replaces the old; `package`/`msi`: the system installer installs the file) and start the app.
 */
internal object UpdateHelperScripts {
    /**
     * Takes the pid and the mode, then the mode's own arguments: for swap, the current and the
     * replacement folder; for package, the package file. An optional -- follows, then the relaunch
     * command, which is run with exec. Any other mode, such as launch, goes straight to the
     * relaunch.
     */
    private val UNIX =
        """
        #!/bin/sh
        pid="${'$'}1"; mode="${'$'}2"; shift 2
        while kill -0 "${'$'}pid" 2>/dev/null; do sleep 1; done
        case "${'$'}mode" in
          swap) rm -rf "${'$'}1.old" && mv "${'$'}1" "${'$'}1.old" && mv "${'$'}2" "${'$'}1" && rm -rf "${'$'}1.old"; shift 2 ;;
          package) case "${'$'}1" in
              *.rpm) pkexec rpm -U "${'$'}1" ;;
              *) pkexec dpkg -i "${'$'}1" ;;
            esac; shift ;;
        esac
        [ "${'$'}1" = "--" ] && shift
        exec "${'$'}@"
        """.trimIndent()

    /**
     * Receives named parameters. swap renames the current folder aside, moves the replacement in
     * and deletes the old copy. msi runs msiexec passively and waits for it to finish. In every
     * mode the launcher is started at the end.
     */
    private val WINDOWS =
        """
        param([int]${'$'}AppPid, [string]${'$'}Mode, [string]${'$'}Current, [string]${'$'}Replacement, [string]${'$'}Package, [string]${'$'}Launcher)
        Wait-Process -Id ${'$'}AppPid -ErrorAction SilentlyContinue
        if (${'$'}Mode -eq 'swap') { Remove-Item -Recurse -Force "${'$'}Current.old" -ErrorAction SilentlyContinue; Rename-Item ${'$'}Current "${'$'}Current.old"; Move-Item ${'$'}Replacement ${'$'}Current; Remove-Item -Recurse -Force "${'$'}Current.old" }
        if (${'$'}Mode -eq 'msi') { Start-Process msiexec.exe -ArgumentList '/i', "`"${'$'}Package`"", '/passive' -Wait }
        Start-Process ${'$'}Launcher
        """.trimIndent()

    /**
     * Makes the script executable for its owner only.
     */
    fun writeUnix(dir: File): File = write(File(dir, "finish-update.sh"), UNIX).apply { setExecutable(true, true) }

    fun writeWindows(dir: File): File = write(File(dir, "finish-update.ps1"), WINDOWS)

    /**
     * Arguments go in the order UNIX reads them: pid, mode, the mode's arguments, then -- before
     * the relaunch command.
     */
    fun unixCommand(
        script: File,
        pid: Long,
        mode: String,
        args: List<String>,
        relaunch: List<String>,
    ): List<String> = listOf("/bin/sh", script.absolutePath, pid.toString(), mode) + args + "--" + relaunch

    /**
     * Each params entry becomes a -Name value pair that matches the script's param block, e.g.
     * Current and Replacement for swap.
     */
    fun windowsCommand(
        script: File,
        pid: Long,
        mode: String,
        params: Map<String, String>,
        launcher: File,
    ): List<String> =
        listOf("powershell.exe", "-NoProfile", "-ExecutionPolicy", "Bypass", "-File", script.absolutePath, "-AppPid", pid.toString(), "-Mode", mode) +
            params.flatMap { (name, value) -> listOf("-$name", value) } + listOf("-Launcher", launcher.absolutePath)

    private fun write(
        file: File,
        text: String,
    ): File {
        // Creates the folder first, and the trailing newline ends the script's last line.
        file.parentFile.mkdirs()
        file.writeText(text + "\n")
        return file
    }
}
