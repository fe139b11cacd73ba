package com.bririria.amethyst.commons.appupdate

import com.bririria.quartz.experimental.nip82SoftwareApps.shared.Nip82VersionComparator
import com.bririria.quartz.utils.Log
import com.bririria.quartz.utils.TimeUtils
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Owns the app update flow: it asks every [UpdateSource] it's given for a newer
 * version (offering the newest one found), checks on a schedule, remembers the
 * skipped version and the auto-check switch across restarts, and hands the
 * update it offers to its [AppUpdateInstaller] to prepare and restart into.
 *
 * It never shows anything on its own: call [checkNow] to look on demand,
 * [skip] from a user action, [install], and [restartToUpdate],
 * and drive the UI from [state].
 *
 * Installing needs a non-null [installer] and a [method] that can install.
 *
 * **Persisted settings are written asynchronously.** [setAutoCheck] and [skip]
 * update [autoCheck]/[skippedVersion] immediately, but the disk write happens
 * later, on [scope]. The in-memory flows are the live values.
 */
class AppUpdateManager(
    override val currentVersion: String,
    override val method: UpdateMethod,
    private val target: UpdateTarget,
    private val sources: List<UpdateSource>,
    private val installer: AppUpdateInstaller?,
    private val persistence: AppUpdateSettingsPersistence,
    private val scope: CoroutineScope,
    /** Defaults to the wall clock, in seconds. */
    private val now: () -> Long = TimeUtils::now,
    /** How long [start] waits before the first background check. */
    private val startupDelaySec: Long = 60L,
    /** How long a successful background check is trusted. */
    private val checkIntervalSec: Long = 43200L,
    /** How long to wait before trying again when a check failed. */
    private val retryDelaySec: Long = 1800L,
) : AppUpdateController {
    private val _state = MutableStateFlow<AppUpdateState>(AppUpdateState.Idle)
    override val state: StateFlow<AppUpdateState> = _state

    private val _autoCheck = MutableStateFlow(true)
    override val autoCheck: StateFlow<Boolean> = _autoCheck

    private val _skippedVersion = MutableStateFlow<String?>(null)
    override val skippedVersion: StateFlow<String?> = _skippedVersion

    private val _lastCheckAt = MutableStateFlow(0L)
    override val lastCheckAt: StateFlow<Long> = _lastCheckAt

    /** When the next background check is due, re-derived after every check. */
    private val nextCheckAt = MutableStateFlow(0L)

    private val checking = Mutex()
    private val saving = Mutex()
    private var installJob: Job? = null

    /** The settings read from [start]; every persist waits for it before writing. */
    @Volatile
    private var loadJob: Job? = null

    // Set once the user changed the value, so the settings read doesn't override it.
    @Volatile
    private var autoCheckChanged = false

    @Volatile
    private var skippedVersionChanged = false

    /** Whether this session can actually perform the update, not just offer the check. */
    private val canInstallHere: Boolean
        get() = installer != null && method.canInstall &&
            target.packages.isNotEmpty()

    /**
     * Reads the persisted settings, then starts the background checks.
     *
     * Settings apply field by field, and only while the user has not already
     * changed that field — otherwise a choice made before the read finished
     * would be reverted by this read.
     */
    fun start(): Job {
        val load =
            scope.launch {
                val settings = persistence.load()
                // Each field is applied only if the user hasn't set it since this manager was
                // created.
                if (!autoCheckChanged) _autoCheck.value = settings.autoCheck
                if (!skippedVersionChanged) _skippedVersion.value = settings.skippedVersion
                // A check may already have finished before this read returned; keep the later time.
                _lastCheckAt.update { maxOf(it, settings.lastCheckAt) }
            }
        loadJob = load

        return scope.launch {
            // Background checks, once the saved settings are in and the startup delay is over.
            load.join()
            // A never-checked install has lastCheckAt 0, so this is long past and the first check
            // runs right after the startup delay.
            nextCheckAt.value = lastCheckAt.value + checkIntervalSec
            delay(startupDelaySec * 1000)
            while (true) {
                if (_autoCheck.value && nextCheckAt.value <= now()) check()
                // The wait is never shorter than the startup delay, so the loop cannot spin when a
                // check is overdue but skipped. For example, with auto-check off and the check
                // overdue, it sleeps 60 s; with the next check 3 h away, it sleeps 3 h.
                delay(maxOf(nextCheckAt.value - now(), startupDelaySec) * 1000)
            }
        }
    }

    override fun setAutoCheck(enabled: Boolean) {
        // The flag is set before the value, so the settings read in start skips this field.
        autoCheckChanged = true
        _autoCheck.value = enabled
        persist()
    }

    override fun skip(version: String) {
        skippedVersionChanged = true
        _skippedVersion.value = version
        persist()
    }

    override fun checkNow() {
        scope.launch { check() }
    }

    /** One check pass; a call made while another pass is running returns at once. */
    suspend fun check() {
        // tryLock rather than lock: overlapping callers return at once instead of queueing a
        // second pass.
        if (!checking.tryLock()) return
        try {
            // Checked atomically with the transition: an install may have moved
            // the state to [Downloading] or [ReadyToRestart] in the meantime.
            val busy =
                _state.updateAndGet { current ->
                    if (current is AppUpdateState.Downloading ||
                        current is AppUpdateState.ReadyToRestart
                    ) {
                        current
                    } else {
                        AppUpdateState.Checking
                    }
                }
            // The install state is left untouched; only the schedule moves.
            if (busy is AppUpdateState.Downloading || busy is AppUpdateState.ReadyToRestart) {
                // Busy installing: push the next background check back by an interval.
                nextCheckAt.value = now() + checkIntervalSec
                return
            }
            // A source's own failure (`findUpdate` throwing) doesn't fail the
            // whole check: another source may have found an update.
            val result =
                when (val outcome = findUpdate()) {
                    is Outcome.Found -> AppUpdateState.Available(outcome.update)
                    // Some source answered: there is no newer version.
                    Outcome.None -> AppUpdateState.UpToDate(now())
                    // No source answered.
                    Outcome.Unreachable ->
                        AppUpdateState.Failed(UpdateFailure.CHECK_FAILED, update = null)
                }
            // Only while nobody changed the state meanwhile (e.g. install began).
            _state.compareAndSet(AppUpdateState.Checking, result)
            // A failed check leaves lastCheckAt and the saved settings as they were, and retries
            // after retryDelaySec (1800 s = 30 min).
            if (result is AppUpdateState.Failed) {
                // Retry sooner after a failed check.
                nextCheckAt.value = now() + retryDelaySec
            } else {
                // [lastCheckAt] moves only on a completed check.
                _lastCheckAt.value = now()
                // With the default interval this is 43200 s = 12 h after the check.
                nextCheckAt.value = _lastCheckAt.value + checkIntervalSec
                persist()
            }
        } finally {
            checking.unlock()
        }
    }

    /**
     * Asks the sources in order and keeps the newest update found. Stops at the
     * first update unless it can't be installed while this session could install
     * one; then the later sources are asked too.
     */
    private suspend fun findUpdate(): Outcome {
        var best: AvailableUpdate? = null
        var told = false
        for (source in sources) {
            // Stop once the best update can be installed, or once this session can't install
            // anything anyway. Otherwise, for example when the first source offered an update this
            // session can't install, keep asking the remaining sources.
            if (best != null && (best.canInstall || !canInstallHere)) break
            val found =
                try {
                    // `told` is set only when a source returns, even with null, so a source that
                    // throws doesn't count as having answered.
                    source.findUpdate(currentVersion, target).also { told = true }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown rather than logged as a source failure, so the
                    // check stops.
                    throw e
                } catch (e: Exception) {
                    // One source's failure shouldn't hide an update another
                    // source can still offer.
                    Log.w(TAG, "Update source ${source::class.simpleName} failed", e)
                    null
                }
            // Keep the newer version; on a tie the earlier pick stays unless only the later one
            // can be installed.
            if (found != null &&
                (
                    best == null || Nip82VersionComparator.compare(found.version, best.version) > 0 ||
                        (
                            Nip82VersionComparator.compare(found.version, best.version) == 0 &&
                                found.canInstall && !best.canInstall
                        )
                )
            ) {
                best = found
            }
        }
        // Found wins over None, and None needs only one source that answered.
        return when {
            best != null -> Outcome.Found(best)
            told -> Outcome.None
            else -> Outcome.Unreachable
        }
    }

    private sealed interface Outcome {
        data class Found(
            val update: AvailableUpdate,
        ) : Outcome

        /** At least one source answered: there is no newer version. */
        data object None : Outcome

        /** No source answered. */
        data object Unreachable : Outcome
    }

    /**
     * Prepares (downloading it, if needed) the update in [state] through the
     * installer, but leaves the prepared build waiting in
     * [AppUpdateState.ReadyToRestart] instead of restarting now: the restart
     * happens only when the user asks for it ([restartToUpdate]). Never throws:
     * a failure while preparing lands in [AppUpdateState.Failed].
     */
    override fun install() {
        val installer = installer ?: return
        val update =
            (_state.value as? AppUpdateState.Available)?.update
                ?: (_state.value as? AppUpdateState.Failed)?.update
                ?: return
        // Both the update and this session's method must allow installing.
        if (!update.canInstall || !method.canInstall) return
        // An install that is already running isn't started a second time.
        if (installJob?.isActive == true) return
        installJob =
            scope.launch {
                // Progress starts at 0. The total may be null when the asset size is unknown.
                _state.value = AppUpdateState.Downloading(update, 0, update.asset?.sizeInBytes)
                _state.value =
                    try {
                        installer.prepare(update) { bytesRead, totalBytes ->
                            _state.value = AppUpdateState.Downloading(update, bytesRead, totalBytes)
                        }
                        AppUpdateState.ReadyToRestart(update)
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so the generic catch below doesn't turn a
                        // cancelled scope into Failed.
                        throw e
                    } catch (e: UpdateInstallException) {
                        Log.w(TAG, "Update ${update.version} not prepared: ${e.failure}", e)
                        AppUpdateState.Failed(e.failure, update)
                    } catch (e: Exception) {
                        Log.w(TAG, "Update ${update.version} not prepared", e)
                        AppUpdateState.Failed(UpdateFailure.INSTALL_FAILED, update)
                    }
            }
    }

    /**
     * Hands the update prepared by [install] to the installer and restarts into
     * it. A no-op unless the state is [AppUpdateState.ReadyToRestart].
     */
    override fun restartToUpdate() {
        // The state is read once, so the update applied is the one that was ready at the call.
        val ready = _state.value as? AppUpdateState.ReadyToRestart ?: return
        try {
            // With no installer this does nothing and the state stays ReadyToRestart.
            installer?.applyAndRestart(ready.update)
        } catch (e: UpdateInstallException) {
            Log.w(TAG, "Could not hand over to update ${ready.update.version}: ${e.failure}", e)
            _state.value = AppUpdateState.Failed(e.failure, ready.update)
        } catch (e: Exception) {
            Log.w(TAG, "Could not hand over to update ${ready.update.version}", e)
            _state.value = AppUpdateState.Failed(UpdateFailure.INSTALL_FAILED, ready.update)
        }
    }

    /**
     * Writes the current values. Asynchronous (see the class note): a failed
     * write is only logged — the in-memory value is correct regardless — and
     * cancellation is passed on.
     */
    private fun persist() {
        scope.launch {
            try {
                // The first save must not overwrite the file before the first
                // load reads it.
                loadJob?.join()
            } catch (e: CancellationException) {
                // Cancellation of the scope stops the save instead of being logged.
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "Could not save the update settings", e)
                return@launch
            }
            try {
                // One write at a time.
                saving.withLock {
                    // The values are read inside the lock, so the last write always carries the
                    // newest values, even when several persists were launched back to back.
                    persistence.save(AppUpdateSettings(_autoCheck.value, _skippedVersion.value, _lastCheckAt.value))
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "Could not save the update settings", e)
            }
        }
    }

    companion object {
        private const val TAG = "AppUpdateManager"
    }
}
