package com.bririria.amethyst.desktop.ui

import com.bririria.amethyst.commons.ui.screen.loggedIn.chats.marmotGroup.MarmotGroupsScreen
import com.bririria.amethyst.commons.richtext.MediaUrlImage
import com.bririria.amethyst.commons.ui.cartridges.CartPlayOverlay
import com.bririria.amethyst.commons.ui.screen.loggedIn.chats.cordnGroup.CordnCreateGroupScreen
import com.bririria.amethyst.commons.ui.screen.loggedIn.chats.cordnGroup.CordnGroupChatScreen
import com.bririria.amethyst.commons.ui.screen.loggedIn.chats.cordnGroup.CordnGroupListScreen
import com.bririria.amethyst.commons.ui.screen.loggedIn.chats.cordnGroup.CordnInvitationsScreen
import com.bririria.amethyst.commons.ui.screen.loggedIn.settings.cordn.CordnCoordinatorsScreen
import com.bririria.amethyst.commons.ui.screen.loggedIn.settings.cordn.CordnLinkScreen
import com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.relayGroup.RelayGroupChannelListScreen
import com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.relayGroup.RelayGroupChannelScreen
import com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.relayGroup.RelayGroupsScreen
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.account.AccountSessionManager
import com.bririria.amethyst.commons.model.navigation.Route
import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.amethyst.commons.ui.keystorage.KeyStorageStatusCard
import com.bririria.amethyst.commons.ui.note.NoteCompose
import com.bririria.amethyst.commons.ui.screen.loggedIn.calendars.CalendarsScreen
import com.bririria.amethyst.commons.ui.screen.loggedIn.communities.CommunityScreen
import com.bririria.amethyst.commons.ui.screen.loggedIn.gitRepo.GitRepositoryScreen
import com.bririria.amethyst.commons.ui.screen.loggedIn.gitRepositories.GitRepositoriesScreen
import com.bririria.amethyst.commons.ui.screen.loggedIn.geocaches.create.NewGeocacheScreen
import com.bririria.amethyst.commons.ui.screen.loggedIn.geocaches.detail.GeocacheDetailScreen
import com.bririria.amethyst.desktop.ui.map.GeocacheMapScreen
import com.bririria.amethyst.commons.ui.screen.loggedIn.hashtag.HashtagScreen
import com.bririria.amethyst.commons.ui.screen.loggedIn.profile.ProfileScreen
import com.bririria.amethyst.commons.ui.screen.loggedIn.threadview.ThreadScreen
import com.bririria.amethyst.commons.feeds.custom.FeedDefinition
import com.bririria.quartz.nip01Core.core.Event
import androidx.compose.material3.IconButton
import com.bririria.amethyst.commons.relayClient.user.observeUserName
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.log_out
import com.bririria.amethyst.commons.service.AppServices
import com.bririria.amethyst.commons.ui.components.EmptyState
import com.bririria.amethyst.commons.ui.components.LocalNoticeHost
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.navigation.topbars.TopBarExtensibleWithBackButton
import com.bririria.amethyst.commons.ui.navigation.topbars.TopBarWithBackButton
import com.bririria.amethyst.commons.ui.platform.LocalAppServices
import com.bririria.amethyst.commons.ui.note.UserPicture
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.amethyst.desktop.app.DesktopAppModules
import com.bririria.amethyst.commons.richtext.LocalMediaUrlView
import com.bririria.amethyst.commons.richtext.MediaLinks
import com.bririria.amethyst.commons.ui.components.LocalZoomSourceGroup
import com.bririria.amethyst.commons.ui.components.ZoomSourceGroup
import com.bririria.amethyst.desktop.ui.media.LightboxOverlay
import com.bririria.amethyst.desktop.ui.media.NoteMediaView
import com.bririria.amethyst.desktop.ui.media.NowPlayingBar
import com.bririria.amethyst.desktop.ui.deck.AppDrawerState
import com.bririria.amethyst.desktop.ui.deck.DeckScreen
import com.bririria.amethyst.commons.appupdate.ui.LocalAppUpdates
import com.bririria.amethyst.commons.ui.screen.LocalDisplaySettings
import com.bririria.amethyst.commons.ui.screen.collectDisplaySettings
import com.bririria.amethyst.commons.ui.screen.loggedIn.qrcode.ScanOutcome
import com.bririria.amethyst.desktop.ui.qrcode.DesktopQrScannerDialog
import com.bririria.amethyst.desktop.ui.qrcode.routeForScan
import com.bririria.amethyst.desktop.ui.settings.MediaServersWithStatus
import com.bririria.amethyst.desktop.ui.settings.SettingsScreen
import com.bririria.amethyst.desktop.ui.settings.desktopSettingsEntries
import com.bririria.amethyst.commons.ui.screen.loggedIn.drss.DrssHostScreen
import com.bririria.amethyst.commons.ui.screen.loggedIn.podcasts.PodcastsScreen
import com.bririria.amethyst.desktop.ui.deck.RailButton
import com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord.ConcordChannelScreen
import com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord.ConcordHomeScreen
import com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord.ConcordInviteScreen
import com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord.ConcordServerScreen
import com.bririria.amethyst.commons.ui.screen.loggedIn.relays.RelayInfoScreen
import com.bririria.amethyst.desktop.ui.media.MediaAttachmentRow
import com.bririria.amethyst.commons.ui.note.creators.uploads.LocalMediaAttachmentRow
import com.bririria.amethyst.desktop.ui.deck.EventColumn
import com.bririria.amethyst.desktop.ui.deck.FeedColumn
import com.bririria.amethyst.desktop.nwc.NwcPaymentHandler
import com.bririria.amethyst.desktop.ui.wallet.WalletScreen
import com.bririria.amethyst.desktop.ui.devtools.DevToolsScreen
import com.bririria.amethyst.desktop.ui.devtools.KindUsageScreen
import com.bririria.amethyst.desktop.ui.deck.RailButton
import com.bririria.amethyst.desktop.chess.ChessScreen
import com.bririria.amethyst.commons.ui.screen.loggedIn.chess.ChessGameScreen
import com.bririria.amethyst.desktop.ui.lists.ListsScreen
import com.bririria.amethyst.desktop.ui.scheduledposts.DraftsScreen
import com.bririria.amethyst.commons.ui.screen.loggedIn.chats.geohashChat.GeohashChatScreen
import com.bririria.amethyst.commons.ui.screen.loggedIn.chats.geohashChat.GeohashTeleportScreen
import com.bririria.amethyst.commons.ui.screen.loggedIn.chats.minichat.MinichatScreen
import com.bririria.amethyst.desktop.ui.chats.ChatroomScreen
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.relay.client.INostrClient
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.reflect.KClass
import com.bririria.amethyst.commons.drawing.DrawingBackgroundStore
import com.bririria.amethyst.commons.drawing.ui.DrawingEditor
import okio.Path.Companion.toOkioPath

/** The app's one navigator: a back stack of routes, whose top one is on screen. */
class AppNavigator(
    private val scope: CoroutineScope,
) : INav {
    val stack = mutableStateListOf<Route>(Route.Home)

    val current: Route get() = stack.last()

    override fun nav(route: Route) {
        if (stack.last() != route) stack.add(route)
    }

    override fun nav(routeMaker: suspend () -> Route?) {
        scope.launch { routeMaker()?.let { nav(it) } }
    }

    override fun navBottomBar(route: Route) {
        stack.remove(route)
        stack.add(route)
    }

    override fun newStack(route: Route) {
        stack.clear()
        stack.add(route)
    }

    override fun popBack() {
        if (stack.size > 1) stack.removeAt(stack.lastIndex)
    }

    override fun popUpTo(
        route: Route,
        upTo: KClass<out Route>,
    ) {
        val index = stack.indexOfLast { upTo.isInstance(it) }
        if (index >= 0) while (stack.size > index) stack.removeAt(stack.lastIndex)
        stack.add(route)
    }
}

/** The navigator as a rail screen sees it: its Back closes the rail screen. */
class RailScreenNav(
    private val nav: INav,
    private val close: () -> Unit,
) : INav by nav {
    override fun popBack() = close()
}

/** A screen that no [Route] names, opened from the deck's rail: shown in the deck's place until Back, under the shell's [bar] unless it has its own. */
class RailScreen(
    val title: String,
    val bar: Boolean = true,
    val content: @Composable () -> Unit,
)

/**
 * The logged-in window: the user's name and picture on top, then the screen of the navigator's
 * current route: the deck for [Route.Home], each other route's screen where the program has one;
 * the deck, a profile, a hashtag, a community and a git repository show their events as columns
 * of note cards; a kind's usage, a sample of its events on the relays by client and shape.
 */
@Composable
fun AppShell(
    accountViewModel: AccountViewModel,
    sessionManager: AccountSessionManager,
    modules: DesktopAppModules,
    services: AppServices,
    client: INostrClient,
    relays: Set<NormalizedRelayUrl>,
) {
    val scope = rememberCoroutineScope()
    val nav = remember { AppNavigator(scope) }
    val drawerState = remember { AppDrawerState() }
    var railScreen by remember { mutableStateOf<RailScreen?>(null) }
    // Each screen of the back stack (the rail screen open at Home included) keeps its saveable state while it can be
    // come back to; a popped one's is dropped.
    val saveable = rememberSaveableStateHolder()
    val entryKeys = nav.stack.mapIndexed { i, route -> if (route == Route.Home) "$i:$route:${System.identityHashCode(railScreen)}" else "$i:$route" }
    val shownKeys = remember { mutableSetOf<String>() }
    LaunchedEffect(entryKeys) {
        shownKeys.addAll(entryKeys)
        (shownKeys - entryKeys.toSet()).forEach { saveable.removeState(it); shownKeys.remove(it) }
    }
    val notices = LocalNoticeHost.current
    val lightbox = remember { mutableStateOf<LightboxState?>(null) }
    val openLightbox = remember { OpenLightbox7(lightbox) }
    val zoomSources = remember { ZoomSourceGroup() }
    val mediaView: @Composable (String, MediaLinks) -> Unit = { url, links ->
        // A picture that is a game cartridge gets the Play badge over it.
        Box(contentAlignment = Alignment.Center) {
            NoteMediaView(url, links, openLightbox)
            if (url in links.images) CartPlayOverlay(MediaUrlImage(url), accountViewModel)
        }
    }
    val feedColumn: @Composable (FeedDefinition) -> Unit = { feed ->
        FeedColumn(feed, client, relays) { event -> NoteCompose(noteOf(event), accountViewModel, nav) }
    }
    val eventColumn: @Composable (Filter) -> Unit = { filter ->
        EventColumn(filter, client, relays) { event -> NoteCompose(noteOf(event), accountViewModel, nav) }
    }
    LaunchedEffect(accountViewModel) { accountViewModel.toastManager.toasts.collect { notices.showSnackbar("${it.title}: ${it.message}") } }
    ShowAccountNotices(accountViewModel, notices)
    CompositionLocalProvider(
        LocalNoticeHost provides notices,
        LocalAppServices provides services,
        LocalMediaAttachmentRow provides { MediaAttachmentRow(it) },
        LocalMediaUrlView provides mediaView,
        LocalZoomSourceGroup provides zoomSources,
        LocalDisplaySettings provides collectDisplaySettings(accountViewModel.settings),
    ) {
        Scaffold(snackbarHost = { SnackbarHost(notices) }, topBar = { AccountBar(accountViewModel, sessionManager, nav) }, bottomBar = { NowPlayingBar() }) { padding ->
            Box(Modifier.padding(padding).fillMaxSize()) {
                saveable.SaveableStateProvider(entryKeys.last()) {
                    when (val route = nav.current) {
                        Route.Home ->
                            railScreen?.let { open ->
                                Column(Modifier.fillMaxSize()) {
                                    if (open.bar) TopBarExtensibleWithBackButton(title = { Text(open.title) }, popBack = { railScreen = null })
                                    open.content()
                                }
                            } ?: DeckScreen(
                                modules.feedRepository,
                                modules.workspaceManager,
                                drawerState,
                                searchPanel = { SearchPanel(client, relays, modules.savedSearches) },
                                rail = {
                                    RailButton(MaterialSymbols.collectionsBookmark, "Bookmarks") { railScreen = RailScreen("Bookmarks") { BookmarksScreen(accountViewModel, nav) } }
                                    RailButton(MaterialSymbols.AutoMirrored.list, "Lists") { railScreen = RailScreen("Lists") { ListsScreen(accountViewModel, nav) } }
                                    RailButton(MaterialSymbols.EditNote, "Drafts") { railScreen = RailScreen("Drafts") { DraftsScreen(accountViewModel, nav, modules.filesDir) } }
                                    RailButton(MaterialSymbols.AccountBalanceWallet, "Wallet") { railScreen = RailScreen("Wallet") { WalletScreen(sessionManager, remember { NwcPaymentHandler(client) }) } }
                                    RailButton(MaterialSymbols.Upload, "Media servers") { railScreen = RailScreen("Media servers") { MediaServersWithStatus(accountViewModel) } }
                                    RailButton(MaterialSymbols.Source, "Repositories") { railScreen = RailScreen("Repositories") { GitRepositoriesScreen(accountViewModel, nav) } }
                                    RailButton(MaterialSymbols.LocationOn, "Geocaches") { railScreen = RailScreen("Geocaches") { GeocacheMapScreen(accountViewModel, nav) } }
                                    RailButton(MaterialSymbols.Brush, "Draw") { railScreen = RailScreen("Draw") { DrawingEditor(remember { DrawingBackgroundStore(modules.filesDir.toOkioPath() / "drawing_backgrounds") }) } }
                                    RailButton(MaterialSymbols.Code, "Dev tools") { railScreen = RailScreen("Dev tools") { DevToolsScreen(nav, relays) { railScreen = null } } }
                                    RailButton(MaterialSymbols.EventAvailable, "Calendars") { railScreen = RailScreen("Calendars") { CalendarsScreen(accountViewModel, nav) } }
                                    RailButton(MaterialSymbols.Lock, "Encrypted groups") { railScreen = RailScreen("Encrypted groups") { MarmotGroupsScreen(accountViewModel) } }
                                    RailButton(MaterialSymbols.Headphones, "DRSS listen") { railScreen = RailScreen("DRSS listen") { DrssHostScreen(accountViewModel, nav) } }
                                    RailButton(MaterialSymbols.podcasts, "Podcasts") { railScreen = RailScreen("Podcasts") { PodcastsScreen(accountViewModel, nav) } }
                                    RailButton(MaterialSymbols.SportsEsports, "Chess") { nav.nav(Route.Chess) }
                                    RailButton(MaterialSymbols.settings, "Settings") { railScreen = RailScreen("Settings") { SettingsScreen(desktopSettingsEntries(accountViewModel, nav, modules, LocalAppUpdates.current) { title, content -> railScreen = RailScreen(title, content = content) }) } }
                                    RailButton(MaterialSymbols.QrCodeScanner, "Scan a QR code") { railScreen = RailScreen("Scan a QR code") { DesktopQrScannerDialog({ railScreen = null }) { scanned -> routeForScan(scanned)?.let { nav.nav(it); ScanOutcome.Handled } ?: ScanOutcome.NotSupported } } }
                                    RailButton(MaterialSymbols.People, "Cordn groups") { nav.nav(Route.CordnGroupList) }
                                    RailButton(MaterialSymbols.Forum, "Concord") { railScreen = RailScreen("Concord") { ConcordHomeScreen(accountViewModel, nav) } }
                                    RailButton(MaterialSymbols.Dns, "Relay groups") { railScreen = RailScreen("Relay groups") { RelayGroupsScreen(accountViewModel, nav) } }
                                    RailButton(MaterialSymbols.TravelExplore, "Geohash chat") { railScreen = RailScreen("Geohash chat", bar = false) { GeohashTeleportScreen(accountViewModel, RailScreenNav(nav) { railScreen = null }) } }
                                    RailButton(MaterialSymbols.Extension, "Napplets") { nav.nav(Route.Napplets) }
                                    RailButton(MaterialSymbols.Language, "Browser") { railScreen = RailScreen("Browser") { BrowserHostScreen(accountViewModel, modules) } }
                                },
                                column = feedColumn,
                            )
                        is Route.Profile -> ProfileScreen(route.id, accountViewModel, nav, feedColumn)
                        is Route.Hashtag -> HashtagScreen(route.hashtag, nav, feedColumn)
                        is Route.Community -> CommunityScreen(route.kind, route.pubKeyHex, route.dTag, accountViewModel, nav, eventColumn)
                        is Route.GitRepository -> GitRepositoryScreen(route.kind, route.pubKeyHex, route.dTag, accountViewModel, nav, eventColumn)
                        is Route.NewGeocache -> NewGeocacheScreen(route.geohash, accountViewModel, nav)
                        is Route.GeocacheDetail -> GeocacheDetailScreen(route.address, accountViewModel, nav)
                        is Route.Note -> ThreadScreen(route.id, accountViewModel, nav)
                        is Route.EventRedirect -> ThreadScreen(route.id, accountViewModel, nav)
                        is Route.DevToolsKindUsage -> KindUsageScreen(route.kind, client, relays, nav)
                        Route.Chess -> ChessScreen(accountViewModel, nav)
                        is Route.ChessGame -> ChessGameScreen(route.gameId, accountViewModel, nav)
                        Route.CordnGroupList -> CordnGroupListScreen(accountViewModel, nav)
                        Route.CordnCoordinators -> CordnCoordinatorsScreen(accountViewModel, nav)
                        Route.CordnCreateGroup -> CordnCreateGroupScreen(accountViewModel, nav)
                        Route.CordnInvitations -> CordnInvitationsScreen(accountViewModel, nav)
                        is Route.CordnGroupChat -> CordnGroupChatScreen(route.coordinator, route.gid, accountViewModel, nav)
                        is Route.CordnLink -> CordnLinkScreen(accountViewModel, nav, route.link)
                        is Route.ConcordServer -> ConcordServerScreen(route.communityId, accountViewModel, nav)
                        is Route.Concord -> ConcordChannelScreen(route.communityId, route.channelId, accountViewModel, nav)
                        is Route.ConcordInvite -> Column(Modifier.fillMaxSize()) { TopBarWithBackButton("Invite", nav); ConcordInviteScreen(route.link, accountViewModel, nav) }
                        is Route.RelayInfo -> RelayInfoScreen(route.url, nav)
                        is Route.RelayGroup -> RelayGroupChannelScreen(route.groupId, route.relayUrl, accountViewModel, nav)
                        is Route.RelayGroupServer -> RelayGroupChannelListScreen(route.relayUrl, accountViewModel, nav)
                        is Route.Room -> ChatroomScreen(route.pubKeys, route.message, accountViewModel, nav)
                        is Route.GeohashChat -> GeohashChatScreen(route.geohash, route.openSpotInfo, accountViewModel, nav)
                        is Route.ChatMinichat -> MinichatScreen(route.id, accountViewModel, nav)
                        Route.Napplets -> com.bririria.amethyst.commons.ui.screen.loggedIn.napplets.NappletsScreen(accountViewModel, nav)
                        is Route.ConnectedAppDetail -> com.bririria.amethyst.commons.ui.screen.loggedIn.settings.nip46.ConnectedAppDetailScreen(route.coordinate, nav)
                        Route.AccountBackup ->
                            Column(Modifier.fillMaxSize()) {
                                TopBarWithBackButton("Keys", nav)
                                KeyStorageStatusCard(Modifier.padding(16.dp))
                            }
                        else -> NotJoinedYet(route, nav)
                    }
                }
            }
        }
        LightboxOverlay(lightbox)
    }
}

/** The cache's note of [event], which a feed column brings in from the relays. */
private fun noteOf(event: Event): Note {
    LocalCache.justConsume(event, null, false)
    return LocalCache.addressOf(event)?.let(LocalCache::getOrCreateAddressableNote) ?: LocalCache.getOrCreateNote(event.id)
}

/** The logged-in user's picture and name, the way to their keys, and the log-out button. */
@Composable
private fun AccountBar(
    accountViewModel: AccountViewModel,
    sessionManager: AccountSessionManager,
    nav: INav,
) {
    val scope = rememberCoroutineScope()
    val user = accountViewModel.userProfile()
    val name by observeUserName(user, accountViewModel)
    Surface(tonalElevation = 2.dp) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            UserPicture(user.pubkeyHex, 32.dp, accountViewModel = accountViewModel, nav = nav)
            Box(Modifier.weight(1f)) {
                Text(
                    name,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.testTag("profile_name").clickable { nav.nav(Route.Profile(user.pubkeyHex)) },
                )
            }
            IconButton(onClick = { nav.nav(Route.AccountBackup) }) { Icon(MaterialSymbols.Key, contentDescription = "Keys") }
            OutlinedButton(onClick = { scope.launch { sessionManager.logOff() } }) { Text(stringRes(Res.string.log_out)) }
        }
    }
}

/** A route whose screen is not joined to the shell yet: its name, and the way back. */
@Composable
private fun NotJoinedYet(
    route: Route,
    nav: INav,
) {
    Column(Modifier.fillMaxSize()) {
        TopBarWithBackButton(route.toString(), nav)
        EmptyState(title = "Not joined yet", subtitle = route.toString())
    }
}
