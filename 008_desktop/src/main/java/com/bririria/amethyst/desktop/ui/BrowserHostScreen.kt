/*
 * Routes what the browser home opens to the right window, and draws the pill bar over an open web
 * page. BrowserHostScreen builds a ShellAppLauncher from the napplet host and opener it finds in
 * the composition. It shows BrowserScreen while no fallback page is held, and otherwise shows the
 * pill over a placeholder. BrowserPageBar fetches the page off the UI thread to get its title and
 * status, feeds the history and console, and turns pill actions into favorite toggles, reloads and
 * closes.
 */
package com.bririria.amethyst.desktop.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.bririria.amethyst.commons.browser.BrowserChrome
import com.bririria.amethyst.commons.browser.toggleWebFavorite
import com.bririria.amethyst.commons.browser.ui.pill.BrowserPill
import com.bririria.amethyst.commons.browser.ui.pill.BrowserPillState
import com.bririria.amethyst.commons.favorites.FavoriteApp
import com.bririria.amethyst.commons.ui.components.EmptyState
import com.bririria.amethyst.commons.ui.components.LocalNoticeHost
import com.bririria.amethyst.commons.ui.platform.AppLauncher
import com.bririria.amethyst.commons.ui.screen.loggedIn.browser.BrowserScreen
import com.bririria.amethyst.commons.ui.screen.loggedIn.napplets.LocalNappletOpener
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.amethyst.desktop.app.DesktopAppModules
import com.bririria.amethyst.desktop.napplet.DesktopNappletHost
import com.bririria.amethyst.desktop.napplet.WebPageWindow
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip5dNapplets.NappletManifest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** The napplet host of the running program, provided by `main()`; null where none runs. */
val LocalNappletHost = staticCompositionLocalOf<DesktopNappletHost?> { null }

/**
 * How the shell opens what the browser home picks: a web page in the [host]'s site window with
 * the pill ([pageBar]) on top, a napplet through [nappletOpener], an nsite through the [host].
 * Without a host, a web page is kept as [openPage], which [BrowserHostScreen] shows under the
 * pill, and [notify] says what cannot open.
 */
class ShellAppLauncher(
    private val notify: (String) -> Unit,
    private val nappletOpener: ((NappletManifest) -> Unit)?,
    private val host: DesktopNappletHost? = null,
    private val pageBar: (url: String, close: () -> Unit) -> (@Composable () -> Unit) = { _, _ -> {} },
) : AppLauncher {
    /** The web page opened last; null once it is closed. */
    var openPage by mutableStateOf<String?>(null)

    // Without a host the URL is only stored. Because openPage is Compose state, BrowserHostScreen
    // recomposes and swaps the home for the fallback view.
    override fun openUrl(url: String) {
        if (host == null) {
            openPage = url
            return
        }
        // Declared before the call so the close lambda given to pageBar can refer to it. The
        // lambda reads it only when Close is pressed, by which time it holds the opened window. If
        // opening failed it stays null and Close does nothing.
        var window: WebPageWindow? = null
        // On failure, the error message, or a generic line naming the URL, goes to notify, and no
        // window is kept.
        window = host.openWebPage(url, pageBar(url) { window?.let(host::closeWebPage) }).onFailure { notify(it.message ?: "Could not open $url") }.getOrNull()
    }

    override fun openNapplet(manifest: NappletManifest) {
        // invoke returns Unit, never null, so the notice appears only when no opener was given. A
        // blank manifest title falls back to "This napplet".
        nappletOpener?.invoke(manifest) ?: notify("${manifest.title().ifBlank { "This napplet" }}: the napplet window is not joined yet")
    }

    override fun openNsite(site: Event) {
        // The title is the second entry of the first tag named "title" that has at least two
        // entries; a site without one is called "This nsite".
        val title = site.tags.firstOrNull { it.size >= 2 && it[0] == "title" }?.get(1) ?: "This nsite"
        // A failed openSite reports its message under that title. The "not joined" notice shows
        // only when there is no host, since a returned Result is never null.
        host?.openSite(site)?.onFailure { notify("$title: ${it.message}") } ?: notify("$title: the site window is not joined yet")
    }
}

/**
 * The browser on the rail: its home; a web page it opens shows in the napplet host's site window
 * under the [BrowserPill]. Without a host, the page's place here says so under the pill.
 */
@Composable
fun BrowserHostScreen(
    accountViewModel: AccountViewModel,
    modules: DesktopAppModules,
) {
    val notices = LocalNoticeHost.current
    val scope = rememberCoroutineScope()
    val opener = LocalNappletOpener.current
    val host = LocalNappletHost.current
    val launcher =
        remember(opener, host) {
            // Keyed on opener and host, so a change to either builds a new launcher and drops any
            // fallback page the old one held. Each notice is shown in its own coroutine on the
            // screen's scope.
            ShellAppLauncher({ scope.launch { notices.showSnackbar(it) } }, opener, host) { url, close ->
                {
                    // The pill follows the page the site window shows, as it navigates.
                    val window = host?.webPages?.value?.firstOrNull { it.url == url }
                    // The window is found by the URL it was opened with, and its address flow
                    // drives the shown address so the pill tracks navigation. Until such a window
                    // is listed, the opening URL is shown.
                    val address = window?.address?.collectAsState()?.value ?: url
                    // Reload here also reloads the site window itself, on top of refetching the
                    // title.
                    BrowserPageBar(address, modules, onReload = { window?.reload() }, onClose = close)
                }
            }
        }
    // Reading openPage subscribes this screen, so setting or clearing it switches between the two
    // views below.
    val page = launcher.openPage
    if (page == null) {
        BrowserScreen(accountViewModel, modules.favoriteApps, modules.browserHistory, launcher)
        return
    }
    Column(Modifier.fillMaxSize()) {
        // No site window exists in this case, so Reload only refetches the title, and Close clears
        // the page to bring back the home.
        BrowserPageBar(page, modules, onReload = {}, onClose = { launcher.openPage = null })
        EmptyState("The site window is not joined yet", subtitle = page)
    }
}

/**
 * The [BrowserPill] of the web page [page]: its star, Reload and Close, and its console. The page
 * is fetched (and fetched again by Reload) for its title, which goes to the history, and its
 * status goes to the console.
 */
@Composable
private fun BrowserPageBar(
    page: String,
    modules: DesktopAppModules,
    onReload: () -> Unit,
    onClose: () -> Unit,
) {
    val favorites by modules.favoriteApps.favorites.collectAsStateWithLifecycle()
    // All four states are keyed on page, so a different URL starts with no title, an empty
    // console, a zero reload count and loading on.
    var title by remember(page) { mutableStateOf<String?>(null) }
    var console by remember(page) { mutableStateOf(listOf<String>()) }
    var loads by remember(page) { mutableIntStateOf(0) }
    var loading by remember(page) { mutableStateOf(true) }
    // Restarts whenever page changes or Reload bumps loads, cancelling a fetch still running. Each
    // completed run appends exactly one console line.
    LaunchedEffect(page, loads) {
        loading = true
        // The blocking OkHttp call runs on the IO dispatcher to keep it off the UI thread.
        val (line, pageTitle) = withContext(Dispatchers.IO) { fetchTitle(modules.okHttpClients.getHttpClient(false), page) }
        console = console + line
        // Only a found title replaces the shown one and is written to the history; a refetch that
        // finds none keeps the earlier title.
        pageTitle?.let {
            title = it
            modules.browserHistory.record(page, it)
        }
        loading = false
    }
    // The star is lit when some web favorite has exactly this URL; other favorite types never
    // match.
    BrowserPill(
        BrowserPillState(page, title, favorites.any { (it as? FavoriteApp.WebApp)?.url == page }, loading, console),
        onAction = { action ->
            when (action) {
                // Passes the current title, which is null until a fetch finds one.
                BrowserChrome.Action.FAVORITE -> modules.favoriteApps.toggleWebFavorite(page, title)
                BrowserChrome.Action.RELOAD -> {
                    // Bumping loads reruns the fetch effect; onReload then reloads whatever window
                    // shows the page.
                    loads++
                    onReload()
                }
                // Any other pill action is ignored.
                BrowserChrome.Action.CLOSE -> onClose()
                else -> Unit
            }
        },
        onClearConsole = { console = emptyList() },
        modifier = Modifier.padding(12.dp),
    )
}

/** GETs [url]: the console line of its status, and the page's `<title>` when it has one. */
private fun fetchTitle(
    client: OkHttpClient,
    url: String,
): Pair<String, String?> =
    try {
        // use closes the response on every path. An invalid URL makes the request builder throw,
        // which the catch below turns into a console line. The status line is trimmed, so an empty
        // status message leaves no trailing space.
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            val body = if (response.isSuccessful) response.body.string() else ""
            // The match is case-insensitive, non-greedy, and lets the dot match newlines, so the
            // first title wins even across lines: "<TITLE>\n Home \n</TITLE>" gives "Home". A
            // blank title becomes null below.
            val title = Regex("<title[^>]*>(.*?)</title>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)).find(body)?.groupValues?.get(1)?.trim()
            "GET $url: ${response.code} ${response.message}".trim() to title?.takeIf { it.isNotEmpty() }
        }
    } catch (e: Exception) {
        "GET $url: ${e.message ?: e.javaClass.simpleName}" to null
    }
