package com.bririria.amethyst.desktop.spellcheck

import com.bririria.amethyst.commons.model.SpellCheckType
import com.bririria.amethyst.commons.service.spellcheck.SpellCheckService
import com.bririria.amethyst.commons.service.spellcheck.SpellChecker
import com.bririria.amethyst.desktop.platform.Platform
import com.bririria.amethyst.desktop.platform.PlatformInfo
import com.bririria.quartz.utils.Log
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Spell checking for the desktop text editors: one [SpellCheckService] shared by every editor and
 * screen.
 *
 * Owns the dedicated single-thread executor the checks run on, and builds the checker matching the
 * platform: the system checker on macOS and Windows ([PlatformInfo]), the bundled Hunspell one
 * otherwise. Because a native checker can crash the JVM, starting one is recorded in a marker file
 * so a later launch of the same version does not start it again.
 */
class DesktopSpellCheck(
    private val filesDir: File,
    private val appVersion: String,
    private val setting: StateFlow<SpellCheckType>,
    private val scope: CoroutineScope,
) {
    private val started = AtomicBoolean(false)

    /**
     * The single thread the checks run on.
     *
     * The checkers are called from one thread only, so requests are queued onto it. It is daemon so
     * it can never keep the JVM alive.
     */
    private val dispatcher: ExecutorCoroutineDispatcher =
        Executors
            .newSingleThreadExecutor { runnable ->
                Thread(runnable, "SpellCheck").apply {
                    isDaemon = true
                }
            }.asCoroutineDispatcher()

    /** The engines are loaded once and reused. */
    private var builtIn: SpellChecker? = null
    /**
     * These fields are read and written only inside engineFor on the single checking thread, so
     * they need no locking. A failed load is not retried during this run.
     */
    private var builtInFailed = false
    private var nativeChecker: SpellChecker? = null
    private var nativeTried = false

    val service: SpellCheckService =
        SpellCheckService(
            dispatcher,
            FileUserDictionary(File(filesDir, USER_DICTIONARY_FILE)),
            ::start,
        )

    /** Starts spell checking with the engine the user chose, and keeps it in step when they change it. */
    fun start() {
        // The service is handed ::start as well, so this may be called more than once and from any
        // thread; only the first call launches the collector.
        if (!started.compareAndSet(false, true)) return

        scope.launch {
            // collectLatest cancels a load still running when the setting changes again, so only
            // the newest choice's engine reaches the service.
            setting.collectLatest { type ->
                val engine =
                    try {
                        // Loading a dictionary or starting a native checker is slow and can throw, so
                        // it runs on the checking thread; a failure leaves spell checking off rather
                        // than taking the whole application down with it.
                        withContext(dispatcher) { engineFor(type) }
                    } catch (e: Exception) {
                        // Rethrown so that cancellation by collectLatest or the scope is not
                        // logged and turned into a null engine.
                        if (e is CancellationException) throw e
                        Log.w(TAG, "Could not start spell checking ($type)", e)
                        null
                    }
                Log.i(TAG) { "Spell checking with ${engine?.name ?: "nothing"} ($type)" }
                service.setEngine(engine)
            }
        }
    }

    private fun engineFor(type: SpellCheckType): SpellChecker? =
        when (type) {
            SpellCheckType.OFF -> null
            SpellCheckType.BUILT_IN -> builtIn()
            // Use the system's checker when it is there; where it is missing the bundled one is
            // used instead.
            SpellCheckType.AUTOMATIC -> native() ?: builtIn()
        }

    private fun builtIn(): SpellChecker? {
        if (builtIn == null && !builtInFailed) {
            try {
                builtIn = HunspellSpellChecker.loadBundled()
            } catch (e: Exception) {
                Log.w(TAG, "Could not load the bundled dictionary", e)
                builtInFailed = true
            }
        }
        return builtIn
    }

    private fun native(): SpellChecker? {
        // A null result is cached too, so the probe and its marker happen at most once per run.
        if (nativeTried) return nativeChecker
        nativeTried = true

        val platform = PlatformInfo.host
        if (platform != Platform.MACOS && platform != Platform.WINDOWS) return null

        // A marker records the run that is about to start the system checker: if it is still
        // there on the next launch, that run hit a native crash the JVM could not survive, so
        // the checker is never started with this version of the app again. A new version of
        // the app tries it again.
        val marker = File(filesDir, NATIVE_PROBE_MARKER)
        try {
            // A marker left by another version is overwritten below and the checker is tried
            // again.
            if (marker.exists() && marker.readText().trim() == appVersion) {
                Log.w(TAG) { "The system spell checker crashed this version of the app before; using the built-in dictionary" }
                return null
            }
            marker.writeText(appVersion)
        } catch (e: IOException) {
            // Without somewhere to keep the marker a crash could not be recorded, so a crash
            // could repeat on every launch; being safe is better than being sorry.
            Log.w(TAG, "Cannot keep the spell checker's crash marker; using the built-in dictionary", e)
            return null
        }

        nativeChecker =
            try {
                if (platform == Platform.MACOS) {
                    MacSpellChecker.create()
                } else {
                    // The default locale as a BCP 47 tag, for example "en-US".
                    WindowsSpellChecker.create(Locale.getDefault().toLanguageTag())
                }
            } catch (e: Throwable) {
                Log.w(TAG, "The system spell checker is not usable", e)
                null
            }

        // Removed on every path that gets here, including a failed create, so only a JVM crash
        // leaves the marker behind.
        if (!marker.delete()) {
            Log.w(TAG) { "Could not delete $marker" }
        }
        return nativeChecker
    }

    companion object {
        private const val TAG = "DesktopSpellCheck"
        const val USER_DICTIONARY_FILE = "spelling-dictionary.txt"

        /** Marks the run that is about to start the system checker, in case it crashes the JVM. */
        const val NATIVE_PROBE_MARKER = "spellcheck-native-probe"
    }
}
