package com.bririria.amethyst.desktop.napplet

import com.bririria.amethyst.commons.account.AccountState
import com.bririria.amethyst.commons.connectedApps.signers.NostrSignerPermissionLedger
import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.napplet.buildAccountNappletBroker
import com.bririria.amethyst.commons.napplet.DataStoreNappletStorage
import com.bririria.amethyst.commons.napplet.NappletBroker
import com.bririria.amethyst.commons.napplet.NappletIntentCatalog
import com.bririria.amethyst.commons.napplet.NappletIntentDispatcher
import com.bririria.amethyst.commons.napplet.NappletLaunch
import com.bririria.amethyst.commons.napplet.NappletPromptQueues
import com.bririria.amethyst.commons.napplet.NappletThemeColors
import com.bririria.amethyst.commons.napplet.NappletThemeGateway
import com.bririria.amethyst.commons.napplet.NsiteNetworkChoices
import com.bririria.amethyst.commons.napplet.blobs.NappletBlobCache
import com.bririria.amethyst.commons.napplet.blobs.NappletBlobPrefetcher
import com.bririria.amethyst.commons.napplet.gateways.AccountNappletUploadGateway
import com.bririria.amethyst.commons.napplet.webxdc.WebxdcApp
import com.bririria.amethyst.commons.napplet.webxdc.WebxdcBundles
import com.bririria.amethyst.commons.tor.TorType
import com.bririria.amethyst.commons.ui.note.InlineNappletPosters
import com.bririria.amethyst.desktop.app.DesktopAppModules
import com.bririria.amethyst.desktop.service.media.ChromiumMediaSession
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip5aStaticWebsites.tags.PathTag
import com.bririria.quartz.nip5dNapplets.NappletManifest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import java.io.File
import java.util.HashMap

/**
 * Hosts napplet, site and webxdc sessions on the desktop: the CEF runtime,
 * the permission prompts, one signer broker per account, and the open sessions.
 */
class DesktopNappletHost(
    private val modules: DesktopAppModules,
    /** Whether the reader shows images; without, no site files are prefetched. */
    private val showImages: () -> Boolean = { true },
) {
    /** The site-agnostic browser lifecycle: CEF app, Tor port, HTTP clients. */
    val runtime =
        DesktopNappletRuntime(
            engine =
                DesktopCefEngine(
                    installDir = File(modules.filesDir, "jcef"),
                    cacheRoot = File(modules.filesDir, "jcef-cache"),
                    onQuit = { modules.quitRequests.tryEmit(Unit) },
                ),
            cache = NappletBlobCache(
                NappletBlobCache
                    .dirFor(modules.filesDir),
            ),
            httpClientFor = { useTor -> modules.okHttpClients.getHttpClient(useTor) },
            appScope = modules.applicationIOScope,
            torPort = modules.torManager.activePortOrNull,
            torEnabled = { torEnabled() },
            webxdc = WebxdcBundles(
                WebxdcBundles
                    .dirFor(modules.filesDir),
            ),
        )

    val consent = NappletPromptQueues()

    /** Per-site Tor-vs-clearnet choice. */
    val networkChoices =
        NsiteNetworkChoices(
            modules.appStores.getDataStore("napplet_network"),
            modules.applicationIOScope,
        )

    /**
     * Read on every storage access, so storage always follows the account logged in at that
     * moment.
     */
    private val accountScope = {
        val account = modules.sessionManager.loggedInAccount()
        account?.pubKey ?: ""
    }

    /** Created on first use; scoped by the currently logged-in account. */
    private val storage by lazy {
        DataStoreNappletStorage(modules.appStores.getDataStore("napplet_storage"), accountScope)
    }

    private val signerLedger by lazy { NostrSignerPermissionLedger(modules.signerPermissionStore) }

    /** A broker is built against one account's gateways; rebuild if the session account changes. */
    private val brokers = HashMap<String, Pair<Account, NappletBroker>>()

    private val mutableSessions = MutableStateFlow<List<CefNappletSession>>(emptyList())
    val sessions: StateFlow<List<CefNappletSession>> = mutableSessions.asStateFlow()

    /**
     * Off-screen widget-tile sessions. They are kept apart so [sessions] holds
     * only the windows.
     */
    internal val inlineSessions = MutableStateFlow<Set<CefNappletSession>>(emptySet())

    // Current theme: pushed to open sessions and served to the brokers.
    @Volatile
    private var themeColors =
        NappletThemeColors(
            background = "#0E0E10",
            text = "#E6E6E6",
            primary = "#9A82DB",
        )

    /**
     * Napplet intents, resolved against [DesktopAppModules.favoriteApps].
     */
    init {
        runtime.intents =
            NappletIntentDispatcher(
                { NappletIntentCatalog.of(modules.favoriteApps) },
                launch = { handler ->
                    // EDT, exactly like manifest launches: sessions is Compose
                    // state, so the launch mutates it from the main thread.
                    withContext(Dispatchers.Main) {
                        // A failed launch, such as being logged out or a bad manifest, becomes
                        // null for the dispatcher.
                        open(handler.manifest).getOrNull()
                    }
                },
            )
    }

    val engine get() = runtime.engine

    val torEnabled: Boolean get() = torEnabled()

    /**
     * Any Tor type other than OFF counts as on.
     */
    private fun torEnabled() = modules.torPrefs.torType.value != TorType.OFF

    /** Open a napplet session. Must be called on the EDT (Compose state). */
    fun open(manifest: NappletManifest): Result<CefNappletSession> {
        val account =
            modules.sessionManager.loggedInAccount()
                ?: return Result.failure(IllegalStateException("Log in to open napplets"))
        // Manifest launches always run on clearnet. Only sites look up the per-site network
        // choice.
        return NappletLaunch.fromManifest(manifest).map { launch -> open(launch, account, useTor = false) }
    }

    /**
     * Open an approved site. Must be called on the EDT (Compose state).
     * The site uses Tor only when Tor is on and the reader chose it for the site.
     */
    fun openSite(event: Event): Result<CefNappletSession> {
        val account =
            modules.sessionManager.loggedInAccount()
                ?: return Result.failure(IllegalStateException("Log in to open sites"))
        return NappletLaunch.fromSite(event).map { launch ->
            open(launch, account, useTor = torEnabled() && networkChoices.useTor(launch.identity.coordinate))
        }
    }

    /**
     * Open a webxdc app in its own session, keyed by the post that carries it.
     * Returns a failure result when not signed in, or when the launch cannot be built.
     */
    fun openWebxdc(
        app: WebxdcApp,
        postId: String,
        poster: String,
    ): Result<CefNappletSession> {
        val account =
            modules.sessionManager.loggedInAccount()
                ?: return Result.failure(IllegalStateException("Log in to run webxdc apps"))
        val selfName = account.userProfile().toBestDisplayName()
        // Both building the webxdc launch and starting the session can throw. Either failure comes
        // back as a failed Result.
        return runCatching {
            open(NappletLaunch.fromWebxdc(app, postId, poster, account.pubKey, selfName), account, useTor = false)
        }
    }

    private val mutableWebPages = MutableStateFlow<List<WebPageWindow>>(emptyList())

    /** The plain web pages open in windows of their own. */
    val webPages: StateFlow<List<WebPageWindow>> = mutableWebPages.asStateFlow()

    /** Opens an http(s) [url] in a site window with [bar] (e.g. the browser's pill) on top. */
    fun openWebPage(
        url: String,
        bar: (@androidx.compose.runtime.Composable () -> Unit)? = null,
    ): Result<WebPageWindow> {
        if (!url.startsWith("https://") && !url.startsWith("http://")) return Result.failure(IllegalArgumentException("Not a web address: $url"))
        val page = WebPageWindow(url, runtime, bar)
        mutableWebPages.update { it + page }
        page.start()
        return Result.success(page)
    }

    fun closeWebPage(page: WebPageWindow) {
        mutableWebPages.update { it - page }
        page.close()
    }

    /** Switch a running session's network by reopening it. */
    fun setNetworkMode(
        session: CefNappletSession,
        useTor: Boolean,
    ) {
        val account = modules.sessionManager.loggedInAccount() ?: return
        // The choice is saved even when Tor is off. Once Tor is on, the saved choice takes effect.
        networkChoices.set(session.launch.identity.coordinate, useTor)
        // If this was the last window, closing it also ends the ledger session and dismisses its
        // prompts before the relaunch.
        close(session)
        open(session.launch, account, useTor = useTor && torEnabled())
    }

    /** Close a session and relaunch it on the same network. */
    fun reopen(session: CefNappletSession) {
        val account = modules.sessionManager.loggedInAccount() ?: return
        close(session)
        // This reuses the session's own network flag without checking the current Tor setting.
        open(session.launch, account, session.useTor)
    }

    private fun open(
        launch: NappletLaunch,
        account: Account,
        useTor: Boolean,
    ): CefNappletSession {
        // brokerFor is synchronized, because the account collector also edits the broker map from
        // the IO scope.
        // On Linux real Chromium's own windows get no X input while it runs windowless too (as the inline
        // stage and video need): the page renders off-screen into the window instead.
        val offscreen = if (runtime.chromiumStandIn || !org.cef.OS.isLinux()) null else OffscreenNappletView()
        val session = CefNappletSession(launch, account.pubKey, useTor, account, brokerFor(account), runtime, offscreen)
        // Windowed: the host tracks it for network switches and theme pushes.
        mutableSessions.update { it + session }
        session.start()
        return session
    }

    /**
     * A widget tile: the same napplet, hosted off-screen under [instanceId].
     * Must be called on the EDT.
     */
    fun openInline(
        manifest: NappletManifest,
        instanceId: String,
    ): Result<CefNappletSession> {
        val account =
            modules.sessionManager.loggedInAccount()
                ?: return Result.failure(IllegalStateException("Log in to run napplets"))
        return NappletLaunch.fromManifest(manifest).map { launch ->
            startInline(launch.inline(instanceId), account)
        }
    }

    /**
     * A webxdc widget tile, keyed by [postId] like [openWebxdc].
     */
    fun openInlineWebxdc(
        app: WebxdcApp,
        postId: String,
        poster: String,
        instanceId: String,
    ): Result<CefNappletSession> {
        val account =
            modules.sessionManager.loggedInAccount()
                ?: return Result.failure(IllegalStateException("Log in to run webxdc apps"))
        val launch =
            runCatching {
                NappletLaunch
                    .fromWebxdc(app, postId, poster, account.pubKey, account.userProfile().toBestDisplayName())
                    .inline(instanceId)
            }.getOrElse { return Result.failure(it) }
        // This also catches the account-changed error thrown by startInline.
        return runCatching { startInline(launch, account) }
    }

    private fun startInline(
        launch: NappletLaunch,
        account: Account,
    ): CefNappletSession {
        val session =
            CefNappletSession(
                launch = launch,
                accountPubKey = account.pubKey,
                useTor = false,
                account = account,
                broker = brokerFor(account),
                runtime = runtime,
                offscreen = OffscreenNappletView(),
            )
        // The session is registered before the account check. An account switch after the check
        // will find it in inlineSessions and close it. A switch before the check is caught here.
        inlineSessions.update { it + session }
        // A session for an account that is no longer logged in must not start.
        val current = modules.sessionManager.loggedInAccount()
        if (current?.pubKey != account.pubKey) {
            closeInline(session)
            throw IllegalStateException("The account changed")
        }
        session.start()
        return session
    }

    /** Tear down a widget session. Must be called on the EDT. */
    fun closeInline(session: CefNappletSession) {
        inlineSessions.update { it - session }
        session.close()
    }

    /** Tear down one session and its browser. Must be called on the EDT. */
    fun close(session: CefNappletSession) {
        // The session is removed first, so the checks below do not count it.
        mutableSessions.update { it - session }
        session.close()
        // Only for the coordinate's last session: a second window on the same
        // napplet keeps its own prompts.
        if (sessions.value.none { it.launch.identity.coordinate == session.launch.identity.coordinate }) {
            consent.dismissApp(session.launch.identity.coordinate)
        }
        // With no window left open, the permission ledger's session ends.
        if (sessions.value.isEmpty()) {
            modules.nappletPermissionLedger.endSession()
        }
    }

    /**
     * Fetch the site's files into the account's partition of the blob cache.
     */
    suspend fun prefetch(
        author: String,
        identifier: String,
        paths: List<PathTag>,
        servers: List<String>,
    ) {
        val account = modules.sessionManager.loggedInAccount() ?: return
        // With images hidden, nothing is fetched into the cache.
        if (!showImages()) return
        // Tor is on but has no port yet: skip rather than fetch over clearnet.
        val torPort = modules.torManager.activePortOrNull.value
        // Fetches are skipped only when Tor is on and has no port. When Tor is off, -1 is passed
        // in place of a port.
        if (torPort == null && torEnabled()) return
        val partition =
            NappletBlobCache
                .partitionOf(account.pubKey, author, identifier)
        NappletBlobPrefetcher
            .prefetch(paths, servers, modules.filesDir, torPort ?: -1, partition)
    }

    /**
     * Re-theme every open session (a theme switch in settings) without
     * re-navigating.
     */
    fun updateTheme(colors: NappletThemeColors) {
        // An unchanged theme is not pushed again to open sessions.
        if (colors == themeColors) return
        // This value is volatile because the brokers' theme gateway reads it from other threads.
        themeColors = colors
        sessions.value.forEach { it.pushTheme(colors) }
        inlineSessions.value.forEach { it.pushTheme(colors) }
    }

    /** One signer broker per account: its permission cache and limits are per pubkey. */
    @Synchronized
    private fun brokerFor(account: Account): NappletBroker {
        val cached = brokers[account.pubKey]
        // This compares identity, not the pubkey alone. A new Account object for the same pubkey
        // gets a fresh broker, because the old broker holds the gateways of the old object.
        if (cached != null && cached.first === account) {
            return cached.second
        }
        return buildBroker(account).also { brokers[account.pubKey] = account to it }
    }

    private fun buildBroker(account: Account): NappletBroker =
        buildAccountNappletBroker(
            account = account,
            browserIcons = modules.browserIcons,
            ledger = modules.nappletPermissionLedger.forAccount(account.pubKey),
            signerLedger = signerLedger,
            storage = storage.forAccount(account.pubKey),
            httpClient = { useTor -> modules.okHttpClients.getHttpClient(useTor) },
            useTor = { tag ->
                networkChoices.awaitReady() // wait until the stored choices are loaded
                torEnabled() && networkChoices.useTor(tag)
            },
            prompts = consent,
            theme =
                object : NappletThemeGateway {
                    override suspend fun current(): NappletThemeColors = themeColors
                },
            // Uploads are scoped to the session account.
            upload = AccountNappletUploadGateway(account, modules.roleBasedHttpClientBuilder::okHttpClientForUploads),
        )

    /** Whether Tor is on, as a flow. */
    val torEnabledState: StateFlow<Boolean> =
        modules.torPrefs.torType
            .map { it != TorType.OFF }
            .stateIn(modules.applicationIOScope, SharingStarted.Eagerly, torEnabled())

    fun shutdown() {
        // Iterates the list read at the call. close replaces the flow's value, not this list.
        sessions.value.forEach { close(it) }
        // Inline tiles are closed separately, since sessions holds only windows.
        inlineSessions.value.forEach { closeInline(it) }
        webPages.value.forEach { closeWebPage(it) }
        ChromiumMediaSession
            .closeAll()
        // The engine stops only after every session has closed.
        engine.shutdown()
    }

    init {
        // When the logged-in account changes, close the sessions of every other
        // account and drop their brokers.
        modules.applicationIOScope.launch {
            modules.sessionManager.accountContent
                .map { state -> (state as? AccountState.LoggedIn)?.account?.pubKey }
                .distinctUntilChanged()
                .collect { pubKey ->
                    withContext(Dispatchers.Main) {
                        sessions.value.filter { it.accountPubKey != pubKey }.forEach { close(it) }
                        inlineSessions.value.filter { it.accountPubKey != pubKey }.forEach { closeInline(it) }
                    }
                    // Posters are per-account state: the next reader must not
                    // inherit what another account loaded into memory.
                    InlineNappletPosters
                        .clear()
                    // Runs under the same lock as the synchronized brokerFor. A logout gives a
                    // null pubKey, and then every broker is dropped. Otherwise only the new
                    // account's broker is kept.
                    synchronized(this@DesktopNappletHost) { brokers.keys.retainAll(setOfNotNull(pubKey)) }
                }
        }
    }
}
