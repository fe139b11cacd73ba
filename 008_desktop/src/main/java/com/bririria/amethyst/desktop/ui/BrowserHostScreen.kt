package com.bririria.amethyst.desktop.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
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
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip5dNapplets.NappletManifest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * How the shell opens what the browser home picks. The site window (`DesktopNappletHost`, the
 * embedded Chromium) is not joined to the shell yet: a web page is kept as [openPage], which
 * [BrowserHostScreen] shows under the pill; a napplet goes to [nappletOpener] where the platform
 * provides one; otherwise [notify] says the window is not joined.
 */
class ShellAppLauncher(
    private val notify: (String) -> Unit,
    private val nappletOpener: ((NappletManifest) -> Unit)?,
) : AppLauncher {
    /** The web page opened last; null once it is closed. */
    var openPage by mutableStateOf<String?>(null)

    override fun openUrl(url: String) {
        openPage = url
    }

    override fun openNapplet(manifest: NappletManifest) {
        nappletOpener?.invoke(manifest) ?: notify("${manifest.title().ifBlank { "This napplet" }}: the napplet window is not joined yet")
    }

    override fun openNsite(site: Event) {
        val title = site.tags.firstOrNull { it.size >= 2 && it[0] == "title" }?.get(1) ?: "This nsite"
        notify("$title: the site window is not joined yet")
    }
}

/**
 * The browser on the rail: its home, and the web page it opened with the [BrowserPill] on top.
 * Until the site window is joined, the page's place says so; the page is fetched (and fetched
 * again by Reload) for its title, and its status goes to the pill's console.
 */
@Composable
fun BrowserHostScreen(
    accountViewModel: AccountViewModel,
    modules: DesktopAppModules,
) {
    val notices = LocalNoticeHost.current
    val scope = rememberCoroutineScope()
    val opener = LocalNappletOpener.current
    val launcher = remember(opener) { ShellAppLauncher({ scope.launch { notices.showSnackbar(it) } }, opener) }
    val page = launcher.openPage
    if (page == null) {
        BrowserScreen(accountViewModel, modules.favoriteApps, modules.browserHistory, launcher)
        return
    }
    val favorites by modules.favoriteApps.favorites.collectAsStateWithLifecycle()
    var title by remember(page) { mutableStateOf<String?>(null) }
    var console by remember(page) { mutableStateOf(listOf<String>()) }
    var loads by remember(page) { mutableIntStateOf(0) }
    var loading by remember(page) { mutableStateOf(true) }
    LaunchedEffect(page, loads) {
        loading = true
        val (line, pageTitle) = withContext(Dispatchers.IO) { fetchTitle(modules.okHttpClients.getHttpClient(false), page) }
        console = console + line
        pageTitle?.let {
            title = it
            modules.browserHistory.record(page, it)
        }
        loading = false
    }
    Column(Modifier.fillMaxSize()) {
        BrowserPill(
            BrowserPillState(page, title, favorites.any { (it as? FavoriteApp.WebApp)?.url == page }, loading, console),
            onAction = { action ->
                when (action) {
                    BrowserChrome.Action.FAVORITE -> modules.favoriteApps.toggleWebFavorite(page, title)
                    BrowserChrome.Action.RELOAD -> loads++
                    BrowserChrome.Action.CLOSE -> launcher.openPage = null
                    else -> Unit
                }
            },
            onClearConsole = { console = emptyList() },
            modifier = Modifier.padding(12.dp),
        )
        EmptyState("The site window is not joined yet", subtitle = title ?: page)
    }
}

/** GETs [url]: the console line of its status, and the page's `<title>` when it has one. */
private fun fetchTitle(
    client: OkHttpClient,
    url: String,
): Pair<String, String?> =
    try {
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            val body = if (response.isSuccessful) response.body.string() else ""
            val title = Regex("<title[^>]*>(.*?)</title>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)).find(body)?.groupValues?.get(1)?.trim()
            "GET $url: ${response.code} ${response.message}".trim() to title?.takeIf { it.isNotEmpty() }
        }
    } catch (e: Exception) {
        "GET $url: ${e.message ?: e.javaClass.simpleName}" to null
    }
