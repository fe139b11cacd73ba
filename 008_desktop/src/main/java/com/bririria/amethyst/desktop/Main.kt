/*
 * Starts the desktop app. main reads the relay list from the environment and connects a relay
 * client. It then builds the modules, services, spell checker, calendar reminders and update
 * manager, logs in the default account, and only then opens the Compose application with its main
 * window and napplet windows. eventFinderRelays is assigned before the modules are built, and the
 * login finishes before the first frame. Quitting, from the close button or from a quit request,
 * shuts down the napplet host, the relay client and the modules in that order. AppContent switches
 * between login and logged-in content as the session manager's state changes.
 */
package com.bririria.amethyst.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.bririria.amethyst.commons.appupdate.AppUpdateManager
import com.bririria.amethyst.commons.appupdate.AppUpdateSettingsStore
import com.bririria.amethyst.commons.appupdate.Nip82RelayUpdateSource
import com.bririria.amethyst.commons.appupdate.Nip82UpdateFinder
import com.bririria.amethyst.commons.appupdate.canInstall
import com.bririria.amethyst.commons.appupdate.ui.AppUpdateHost
import com.bririria.amethyst.desktop.update.DesktopUpdateInstaller
import com.bririria.amethyst.desktop.update.InstallChannel
import com.bririria.amethyst.desktop.update.UpdateDownloader
import com.bririria.amethyst.commons.account.AccountSessionManager
import com.bririria.amethyst.commons.account.AccountState
import com.bririria.amethyst.commons.account.LocalPreferences
import com.bririria.amethyst.commons.account.ui.LoggedInContent
import com.bririria.amethyst.commons.account.ui.LoginScreen
import com.bririria.amethyst.commons.account.ui.RemoteSignerAuthPrompt
import com.bririria.amethyst.commons.defaults.Constants
import com.bririria.amethyst.commons.keystorage.KeyStorageController
import com.bririria.amethyst.commons.keystorage.OsKeyring
import com.bririria.amethyst.commons.keystorage.PasswordKeyFile
import com.bririria.amethyst.commons.model.SpellCheckType
import com.bririria.amethyst.commons.model.preferences.AppPreferenceStores
import com.bririria.amethyst.commons.ui.keystorage.KeyStorageHost
import com.bririria.amethyst.commons.ui.platform.AppPlatform
import com.bririria.amethyst.commons.ui.platform.LocalAppPlatform
import com.bririria.stubs.keyring.StandInKeyring
import com.bririria.amethyst.commons.model.preferences.SecretEncryption
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.amethyst.desktop.app.DesktopAppModules
import com.bririria.amethyst.desktop.napplet.DesktopNappletHost
import com.bririria.amethyst.desktop.ui.LocalNappletHost
import com.bririria.amethyst.desktop.napplet.NappletWindows
import com.bririria.amethyst.desktop.napplet.WebPageWindows
import com.bririria.amethyst.commons.ui.screen.loggedIn.napplets.LocalNappletOpener
import com.bririria.amethyst.desktop.app.DesktopAppServices
import com.bririria.amethyst.desktop.app.DesktopNotifications
import com.bririria.amethyst.desktop.service.calendar.DesktopCalendarReminders
import com.bririria.amethyst.desktop.platform.AppWindow
import com.bririria.amethyst.desktop.platform.WaylandDisplay
import com.bririria.amethyst.desktop.spellcheck.DesktopSpellCheck
import com.bririria.amethyst.desktop.ui.AppShell
import com.bririria.amethyst.desktop.service.media.GlobalMediaPlayer
import com.bririria.amethyst.desktop.ui.media.LocalChromiumVideoEngine
import com.bririria.amethyst.desktop.ui.media.GlobalFullscreenOverlay
import com.bririria.amethyst.desktop.ui.media.LocalAwtWindow
import com.bririria.amethyst.desktop.ui.media.LocalIsImmersiveFullscreen
import com.bririria.quartz.nip01Core.relay.client.INostrClient
import com.bririria.quartz.nip01Core.relay.client.NostrClient
import com.bririria.quartz.nip01Core.relay.client.listeners.IRelayClientListener
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.nip01Core.relay.normalizer.RelayUrlNormalizer
import com.bririria.quartz.utils.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.io.File
import com.bririria.amethyst.commons.ui.platform.LocalInlineNappletSurface
import com.bririria.amethyst.desktop.napplet.DesktopInlineNappletSurface
import com.bririria.amethyst.desktop.napplet.desktopWebxdcRunner
import com.bririria.amethyst.commons.ui.platform.LocalWebxdcRunner

/**
 * Used as the window title and as the heading of the login screen.
 */
const val APP_TITLE = "Amethyst"

/** The app's version (the build's); a native spell checker that crashed this version is not started again. */
const val APP_VERSION = "1.0.0"

/** The setting that names the relays the program reads from and publishes to. */
const val RELAYS_SETTING = "AMETHYST_RELAYS"

fun main() {
    // Runs before any other setup and before the Compose application opens a window.
    WaylandDisplay.configure()
    // An unset or empty setting gives an empty set, and connectRelays then logs how to name the
    // relays.
    val relays = relaysFromSetting(System.getenv(RELAYS_SETTING))
    Constants.eventFinderRelays = relays
    val client = connectRelays(relays)
    val modules = DesktopAppModules(client, relays)
    val sessionManager = modules.sessionManager
    val services = DesktopAppServices(modules)
    // The text fields' spell checker: the system's where there is one, else the bundled dictionary.
    val spellCheck = DesktopSpellCheck(modules.filesDir, APP_VERSION, MutableStateFlow(SpellCheckType.AUTOMATIC), modules.applicationIOScope)
    // Started before the window opens, and handed to the UI through AppPlatform below.
    spellCheck.start()
    val platform = AppPlatform(spellCheck = spellCheck.service)
    // Started before login, but its account lookup is re-evaluated on each call, so it picks up
    // the account once someone logs in.
    startCalendarReminders(modules, services, DesktopNotifications())
    // App update: NIP-82 releases from the relays; run from the build, the channel is Development.
    val installChannel = InstallChannel.detect()
    // Downloads go under filesDir/updates. The installer's callback emits on quitRequests, which
    // the LaunchedEffect below turns into quit().
    val updateInstaller = DesktopUpdateInstaller(installChannel, UpdateDownloader(modules.okHttpClients.getHttpClient(false)), File(modules.filesDir, "updates")) { modules.quitRequests.tryEmit(Unit) }
    updateInstaller.cleanUp()
    // Releases are looked up on the same relays the app uses. The installer is passed only when
    // installChannel.method.canInstall holds, and null otherwise.
    val updates =
        AppUpdateManager(
            APP_VERSION, installChannel.method, installChannel.target(), listOf(Nip82RelayUpdateSource(client, relays, Nip82UpdateFinder())),
            updateInstaller.takeIf { installChannel.method.canInstall }, AppUpdateSettingsStore(modules.appStores.getDataStore("app_update")), modules.applicationIOScope,
        )
    updates.start()
    // Blocks the main thread until the default-account login returns, so the first composition
    // already sees its result.
    runBlocking { sessionManager.loginWithDefaultAccount() }
    // Napplets, nsites and webxdc: their windows, prompts and the embedded Chromium (or its stand-in).
    val nappletHost = DesktopNappletHost(modules)
    val webxdcRunner = desktopWebxdcRunner(nappletHost)
    // HLS and learned video urls play in the host's Chromium (or its stand-in).
    GlobalMediaPlayer.chromiumEngine = nappletHost.engine
    application {
        // Shared by the window's close button and by quit requests. The Chromium host shuts down
        // first, then the relay client, then the modules, and finally the Compose application
        // exits.
        val quit = {
            nappletHost.shutdown()
            client.close()
            modules.close()
            exitApplication()
        }
        LaunchedEffect(Unit) {
            // Suspends until the first quit request arrives; after that the effect is finished and
            // does not collect again.
            modules.quitRequests.first()
            quit()
        }
        AppWindow(
            onCloseRequest = quit,
            state = rememberWindowState(width = 1100.dp, height = 800.dp),
            title = APP_TITLE,
        ) {
            // Created once per window and provided to everything composed below it.
            val isImmersiveFullscreen = remember { mutableStateOf(false) }
            CompositionLocalProvider(
                LocalAwtWindow provides window,
                LocalIsImmersiveFullscreen provides isImmersiveFullscreen,
                LocalAppPlatform provides platform,
            ) {
                // Routes the napplet opener, the host itself, the Chromium video engine, inline
                // napplet surfaces and the webxdc runner to this single nappletHost.
                CompositionLocalProvider(LocalNappletOpener provides { manifest -> nappletHost.open(manifest) }, LocalNappletHost provides nappletHost, LocalChromiumVideoEngine provides nappletHost.engine, LocalInlineNappletSurface provides { manifest, id, onStatus, modifier -> DesktopInlineNappletSurface(nappletHost, manifest, id, onStatus, modifier) }, LocalWebxdcRunner provides webxdcRunner) {
                    // The update host wraps all content, and the logged-in branch shows AppShell
                    // in place of AppContent's default LoggedInContent.
                    AppUpdateHost(updates) { AppContent(sessionManager) { AppShell(it, sessionManager, modules, services, client, relays) } }
                }
                // Composed after the main content so it is drawn on top of it.
                GlobalFullscreenOverlay()
            }
        }
        // Composed at application level, as siblings of the main window rather than children of
        // it.
        NappletWindows(nappletHost)
        WebPageWindows(nappletHost)
    }
}

/** The window's root content: the login screen until someone is logged in, then their content. */
@Composable
fun AppContent(
    sessionManager: AccountSessionManager,
    loggedInContent: @Composable (AccountViewModel) -> Unit = { LoggedInContent(it, sessionManager) },
) {
    // Recomposes whenever the session manager's account state changes.
    val state by sessionManager.accountContent.collectAsState()
    MaterialTheme {
        Surface(Modifier.fillMaxSize()) {
            // Placed outside the login switch, so remote-signer prompts can show whether or not
            // anyone is logged in.
            RemoteSignerAuthPrompt(sessionManager.remoteSignerAuthPrompts)
            KeyStorageHost(sessionManager.keyStorage) {
                when (val current = state) {
                    AccountState.LoggedOff ->
                        Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(APP_TITLE, style = MaterialTheme.typography.headlineMedium, modifier = Modifier.padding(top = 48.dp))
                            LoginScreen(sessionManager)
                        }
                    is AccountState.LoggedIn -> {
                        // Keyed on the account, so a new view model is built only when the
                        // logged-in account object changes.
                        val accountViewModel = remember(current.account) { AccountViewModel(current.account) }
                        loggedInContent(accountViewModel)
                    }
                }
            }
        }
    }
}

/**
 * Starts the calendar reminder scan for the logged-in account, posting through [notifications];
 * turning reminders on in their settings asks for a scan at once.
 */
fun startCalendarReminders(
    modules: DesktopAppModules,
    services: DesktopAppServices,
    notifications: DesktopNotifications,
): DesktopCalendarReminders {
    // Evaluated on each call rather than captured once: logged off it yields an empty set, and
    // logged in it yields that account's pubkey.
    val accounts = { setOfNotNull((modules.sessionManager.accountContent.value as? AccountState.LoggedIn)?.account?.pubKey) }
    val reminders = DesktopCalendarReminders(modules.appStores, notifications, accounts, modules.applicationIOScope)
    reminders.start()
    // Every true value requests an immediate scan, and false does nothing; the collector lives as
    // long as the application IO scope.
    modules.applicationIOScope.launch { services.calendarRemindersScheduled.collect { if (it) reminders.requestScan() } }
    return reminders
}

/** The setting that names the OS keyring to keep keys in (see [StandInKeyring.fromSetting]); unset keeps them in a password file. */
const val KEYRING_SETTING = "AMETHYST_KEYRING"

/**
 * The program's session manager: logins on [client], kept in the app's preference [stores], their
 * private keys in [keyring] or else in a password-protected file in the app's folder.
 */
fun createSessionManager(
    client: INostrClient,
    relays: Set<NormalizedRelayUrl>,
    stores: AppPreferenceStores,
    keyring: OsKeyring? = StandInKeyring.fromSetting(System.getenv(KEYRING_SETTING)),
): AccountSessionManager =
    AccountSessionManager(
        client = client,
        localPreferences =
            LocalPreferences(
                stores.getDataStore("accounts"),
                SecretEncryption(File(stores.folder, "secret.key")),
                KeyStorageController(keyring, PasswordKeyFile(File(stores.folder, "keys.bin"))),
                walletStore = stores.getDataStore("wallets"),
            ),
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
        defaultRelays = relays,
    )

/** The relays of a comma-separated list of `ws://` / `wss://` addresses; ones that don't parse are left out. */
fun relaysFromSetting(value: String?): Set<NormalizedRelayUrl> =
    value.orEmpty().split(',').filter { it.isNotBlank() }.mapNotNull { RelayUrlNormalizer.normalizeOrNull(it) }.toSet()

/** A relay client connected to [relays], logging each relay as its socket opens or drops. */
fun connectRelays(relays: Set<NormalizedRelayUrl>): INostrClient {
    val client = NostrClient()
    client.addConnectionListener(
        object : IRelayClientListener {
            // Connection events are only logged here; this listener takes no other action.
            override fun onConnected(relay: NormalizedRelayUrl) = Log.i("Relays", "Connected to ${relay.url}")

            override fun onDisconnected(
                relay: NormalizedRelayUrl,
                error: String?,
            ) = Log.i("Relays", "Disconnected from ${relay.url}${error?.let { ": $it" } ?: ""}")
        },
    )
    // An empty relay set is only logged as a hint, and connect is still called with it.
    if (relays.isEmpty()) Log.i("Relays", "No relay set: name them in $RELAYS_SETTING (comma-separated ws:// addresses)")
    client.connect(relays)
    return client
}
