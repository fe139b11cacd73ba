package com.bririria.amethyst.commons.appupdate

import com.bririria.quartz.experimental.nip82SoftwareApps.shared.Nip82VersionComparator
import com.bririria.quartz.utils.Log
import com.bririria.quartz.utils.TimeUtils
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Platform-neutral core of the update loop: asks the release [sources] one after another, keeps
 * the last check time, holds the auto-check settings, and throttles checks.
 * All mutable state lives in [kotlinx.coroutines.flow.StateFlow]s read by the banner and the
 * updates page. Settings are persisted off the caller's path via [persistence].
 *
 * @param scope lives as long as the manager.
 * @param installer `null` on builds that cannot self-install; the manager then only checks.
 */
class AppUpdateManager(
    override val currentVersion: String,
    override val method: UpdateMethod,
    private val target: UpdateTarget,
    private val sources: List<UpdateSource>,
    private val installer: AppUpdateInstaller?, // null on non-self-installing builds
    private val persistence: AppUpdateSettingsPersistence,
    private val scope: CoroutineScope,
    internal val now: () -> Long = TimeUtils::now,
    internal val startupDelaySec: Long = 60,
    internal val checkIntervalSec: Long = 12 * 3600,
    private val retryDelaySec: Long = 30 * 60,
) : AppUpdateController {
    private val _state = MutableStateFlow<AppUpdateState>(AppUpdateState.Idle)
    override val state: StateFlow<AppUpdateState> = _state

    internal val _autoCheck = MutableStateFlow(true)
    override val autoCheck: StateFlow<Boolean> = _autoCheck

    private val _skippedVersion = MutableStateFlow<String?>(null)
    override val skippedVersion: StateFlow<String?> = _skippedVersion

    private val _lastCheckAt = MutableStateFlow(0L)
    override val lastCheckAt: StateFlow<Long> = _lastCheckAt

    // When the timer runs the next automatic check.
    internal val nextCheckAt = MutableStateFlow(0L)
    private val checking = Mutex()
    private val saving = Mutex()
    private var installJob: Job? = null

    /**
     * Read by `persist` coroutines that may run on other threads than `start`.
     */
    @Volatile private var loadJob: Job? = null

    @Volatile private var autoCheckChanged = false

    @Volatile private var skippedVersionChanged = false

    // Whether this build could install an update itself.
    private val canInstallHere: Boolean
        get() = installer != null && method.canInstall && target.packages.isNotEmpty()

    /**
     * Loads the saved settings, then runs the automatic check timer.
     */
    fun start(): Job {
        val load =
            scope.launch {
                val saved = persistence.load()
                // The switch and the skip keep what the user chose while the file was being read,
                // so a slow disk cannot overwrite what they just set.
                if (!autoCheckChanged) _autoCheck.value = saved.autoCheck
                if (!skippedVersionChanged) _skippedVersion.value = saved.skippedVersion
                // `maxOf` keeps a check that finished before the file was read from being moved
                // back to an older time.
                _lastCheckAt.update { maxOf(it, saved.lastCheckAt) }
            }
        loadJob = load
        return scope.launch {
            // Waits for the saved settings before the first automatic check.
            load.join()
            delay(startupDelaySec * 1000)
            while (isActive) {
                // Suspends while auto-check is off and resumes as soon as it is turned on.
                _autoCheck.first { it }
                // `nextCheckAt` starts at 0, so the first pass always checks. Times are in
                // seconds, matching the `* 1000` conversions to milliseconds.
                if (now() >= nextCheckAt.value) check()
                // Wakes when the time is reached, when a check resets it, or when the switch
                // turns off.
                val due = nextCheckAt.value
                // Sleeps at least 60 s and at most checkIntervalSec, so a past due time cannot
                // spin the loop. With the defaults, a check due in 10 s waits 60 s, and one due in
                // 20 hours waits 12 hours before looking again.
                withTimeoutOrNull(((due - now()).coerceIn(60, checkIntervalSec)) * 1000) {
                    combine(nextCheckAt, _autoCheck) { next, on -> next != due || !on }
                        .first { it }
                }
            }
        }
    }

    override fun setAutoCheck(enabled: Boolean) {
        // Set before the value, so a load still in flight leaves this choice alone.
        autoCheckChanged = true
        _autoCheck.value = enabled
        persist()
    }

    override fun skip(version: String) {
        // Set before the value, so a load still in flight leaves this choice alone.
        skippedVersionChanged = true
        _skippedVersion.value = version
        persist()
    }

    override fun checkNow() {
        // A second call while a check is running returns at once from `check`.
        scope.launch { check() }
    }

    /**
     * Asks [sources] for the newest release. A source that cannot answer is skipped rather than
     * failing the whole check. `Failed` means no source answered and the app learned nothing.
     */
    suspend fun check() {
        // Only one check runs at a time; a check that finds one already running returns.
        if (!checking.tryLock()) return
        try {
            // An update downloading or waiting to be applied stays: a `Failed` or `UpToDate`
            // answer would send it away. `_state` may change outside `checking`, so it is a
            // compare-and-set rather than a read-then-write.
            while (true) {
                val current = _state.value
                when (current) {
                    is AppUpdateState.Downloading, is AppUpdateState.ReadyToRestart -> {
                        // Pushes the next automatic check a full interval away instead of retrying
                        // while an update is pending.
                        nextCheckAt.value = now() + checkIntervalSec
                        return
                    }

                    else -> {}
                }
                // If `_state` changed between the read and this set, the loop reads again and
                // re-tests for a running download.
                if (_state.compareAndSet(current, AppUpdateState.Checking)) break
            }
            val outcome =
                when (val found = findUpdate()) {
                    is Outcome.Found -> AppUpdateState.Available(found.update)
                    Outcome.None -> AppUpdateState.UpToDate(now())
                    // Nothing answered: UpToDate would claim what nothing proved, and Failed
                    // re-arms the retry.
                    Outcome.Unreachable -> AppUpdateState.Failed(UpdateFailure.CHECK_FAILED, null)
                }
            // Settle only from the mark we set: a download that started in the meantime keeps
            // its state.
            _state.compareAndSet(AppUpdateState.Checking, outcome)

            if (outcome is AppUpdateState.Failed) {
                // A failure is not an answer, so `_lastCheckAt` keeps the time of the last real
                // check and the retry comes sooner.
                nextCheckAt.value = now() + retryDelaySec
            } else {
                // Saved only after a real answer, so a failed check leaves the stored time as it
                // was.
                _lastCheckAt.value = now()
                nextCheckAt.value = _lastCheckAt.value + checkIntervalSec
                persist()
            }
        } finally {
            // Runs on the early return too, so a pending download never leaves the lock held.
            checking.unlock()
        }
    }

    private sealed interface Outcome {
        data class Found(
            val update: AvailableUpdate,
        ) : Outcome

        data object None : Outcome

        /** Every source failed and nothing says there is no update. */
        data object Unreachable : Outcome
    }

    /**
     * Asks the sources in order, and stops early once the best update found is one this device
     * can install itself, or once anything was found and this build cannot install at all.
     */
    private suspend fun findUpdate(): Outcome {
        var best: AvailableUpdate? = null
        var reached = false
        // With an empty `sources` list, nothing is reached and the check ends as `Failed`.
        for (source in sources) {
            // Once a self-installable update is found, later sources cannot improve it. On a build
            // that cannot install, any find is enough.
            if (best != null && (best.canInstall || !canInstallHere)) break
            // A source that cannot answer is not an answer: it must neither overwrite what
            // another source found nor turn a found update into "no update".
            val found =
                try {
                    // Set only when the call returns, even with `null`. A source that answers
                    // "nothing" counts as reached, and one that throws does not.
                    source.findUpdate(currentVersion, target).also { reached = true }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.w(TAG, "Update source ${source::class.simpleName} failed", e)
                    null
                }
            // Keeps the highest version across sources. On equal versions the earlier source wins,
            // unless only the later one can be installed.
            if (found != null && (best == null || Nip82VersionComparator.compare(found.version, best.version).let { it > 0 || it == 0 && found.canInstall && !best.canInstall })) {
                best = found
            }
        }
        return when {
            best != null -> Outcome.Found(best)
            // The sources answered and none of them published anything.
            reached -> Outcome.None
            else -> Outcome.Unreachable
        }
    }

    /**
     * Downloads and prepares the shown update; it is applied by [restartToUpdate].
     */
    override fun install() {
        val installer = installer ?: return
        // A `Failed` from a check carries a `null` update, so only a failed install can be retried
        // here.
        val update = (_state.value as? AppUpdateState.Available)?.update ?: (_state.value as? AppUpdateState.Failed)?.update ?: return
        // Only updates this build can install itself.
        if (!update.canInstall || !method.canInstall) return
        // One download at a time.
        if (installJob?.isActive == true) return
        installJob =
            scope.launch {
                _state.value = AppUpdateState.Downloading(update, 0, update.asset?.sizeInBytes)
                // Written after `prepare` returns, so it replaces the last progress value set by
                // the callback.
                _state.value =
                    try {
                        installer.prepare(update) { downloaded, total ->
                            _state.value = AppUpdateState.Downloading(update, downloaded, total)
                        }
                        AppUpdateState.ReadyToRestart(update)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: UpdateInstallException) {
                        Log.w(TAG, "Update ${update.version} not prepared: ${e.failure}", e)
                        // Go through `Failed` so the install can be retried from the button.
                        AppUpdateState.Failed(e.failure, update)
                    } catch (e: Exception) {
                        Log.w(TAG, "Update ${update.version} not prepared", e)
                        AppUpdateState.Failed(UpdateFailure.INSTALL_FAILED, update)
                    }
            }
    }

    /**
     * Hands over to the prepared update, which restarts the app.
     */
    override fun restartToUpdate() {
        // Acts only from `ReadyToRestart`. Without an installer the call does nothing and the
        // state stays as it is.
        val ready = _state.value as? AppUpdateState.ReadyToRestart ?: return
        try {
            installer?.applyAndRestart(ready.update)
        } catch (e: UpdateInstallException) {
            Log.w(TAG, "Could not hand over to update ${ready.update.version}: ${e.failure}", e)
            _state.value = AppUpdateState.Failed(e.failure, ready.update)
        } catch (e: Exception) {
            Log.w(TAG, "Could not hand over to update ${ready.update.version}", e)
            _state.value = AppUpdateState.Failed(UpdateFailure.INSTALL_FAILED, ready.update)
        }
    }

    // Saves the settings off the caller's path, one save at a time.
    private fun persist() {
        scope.launch {
            try {
                // A save racing the first load would write defaults over what was on disk, and
                // everything the user never touched would be lost.
                loadJob?.join()
                saving.withLock {
                    // Read inside the lock, so each save writes the values as they are then, and
                    // the last save holds the newest settings.
                    val write = AppUpdateSettings(_autoCheck.value, _skippedVersion.value, _lastCheckAt.value)
                    persistence.save(write)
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
