/*
 * Draws the browser pill from a BrowserPillState and reports clicks upward. The only state the
 * composable keeps is whether the console menu is open. Every button passes a BrowserChrome.Action
 * to onAction, so the window hosting the pill decides what each one does. PillActionIcon maps
 * actions to symbols, and ConsoleSheet shows the console lines inside a dropdown anchored to the
 * console button.
 */
package com.bririria.amethyst.commons.browser.ui.pill

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.browser.BrowserChrome
import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.browser_pill_close
import com.bririria.amethyst.commons.resources.browser_pill_console
import com.bririria.amethyst.commons.resources.browser_pill_console_clear
import com.bririria.amethyst.commons.resources.browser_pill_console_copy
import com.bririria.amethyst.commons.resources.browser_pill_reload
import com.bririria.amethyst.commons.resources.favorite_app_add
import com.bririria.amethyst.commons.resources.favorite_app_remove
import com.bririria.amethyst.commons.ui.components.util.setText
import com.bririria.amethyst.commons.ui.stringRes
import kotlinx.coroutines.launch

/** What the pill shows of the open page: its address, title, star, loading, and the page's console lines. */
data class BrowserPillState(
    val url: String,
    val title: String?,
    val isFavorite: Boolean,
    val loading: Boolean = false,
    val console: List<String> = emptyList(),
)

/**
 * The pill over a site window: the origin chip (a lock for HTTPS, the host and the page's title),
 * the star, reload, the console sheet and close. Each button hands its [BrowserChrome.Action] to
 * [onAction]; the console sheet's Clear calls [onClearConsole].
 */
@Composable
fun BrowserPill(
    state: BrowserPillState,
    onAction: (BrowserChrome.Action) -> Unit,
    onClearConsole: () -> Unit,
    modifier: Modifier = Modifier,
) {
    /**
     * Remembered only while the pill stays in composition; it starts closed and resets if the pill
     * leaves and returns.
     */
    var consoleOpen by remember { mutableStateOf(false) }
    Surface(shape = RoundedCornerShape(28.dp), tonalElevation = 3.dp, shadowElevation = 2.dp, modifier = modifier.testTag("browser_pill")) {
        Row(Modifier.padding(horizontal = 12.dp, vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
            // The lock follows only the address scheme through Security.of.
            Icon(
                if (BrowserChrome.Security.of(state.url) == BrowserChrome.Security.HTTPS) MaterialSymbols.Lock else MaterialSymbols.LockOpen,
                null,
                Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // fill = false lets the text take only the width it needs, up to what the buttons
            // leave, so long titles ellipsize instead of pushing the buttons off.
            Column(Modifier.padding(horizontal = 8.dp).weight(1f, fill = false)) {
                Text(BrowserChrome.origin(state.url), style = MaterialTheme.typography.labelLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The second line appears only when the page has a title.
                state.title?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis) }
            }
            // Shown only while loading, between the title and the star.
            if (state.loading) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
            IconButton(onClick = { onAction(BrowserChrome.Action.FAVORITE) }) {
                // The filled star with its remove description marks a starred page; the outline
                // star offers to add it.
                if (state.isFavorite) {
                    Icon(MaterialSymbols.Star, stringRes(Res.string.favorite_app_remove), tint = MaterialTheme.colorScheme.primary)
                } else {
                    Icon(MaterialSymbols.StarBorder, stringRes(Res.string.favorite_app_add))
                }
            }
            IconButton(onClick = { onAction(BrowserChrome.Action.RELOAD) }) {
                PillActionIcon(BrowserChrome.Action.RELOAD, MaterialTheme.colorScheme.onSurfaceVariant, 22.dp, contentDescription = stringRes(Res.string.browser_pill_reload))
            }
            Box {
                // Opens the menu locally and still tells onAction, so the host can react to the
                // console being shown.
                IconButton(onClick = {
                    consoleOpen = true
                    onAction(BrowserChrome.Action.CONSOLE)
                }) {
                    PillActionIcon(BrowserChrome.Action.CONSOLE, MaterialTheme.colorScheme.onSurfaceVariant, 22.dp, contentDescription = stringRes(Res.string.browser_pill_console))
                }
                // Anchored to the enclosing Box, so the menu drops from the console button;
                // tapping outside closes it.
                DropdownMenu(consoleOpen, onDismissRequest = { consoleOpen = false }) {
                    // Closing from inside the sheet clears the same flag that tapping outside
                    // does.
                    ConsoleSheet(state.console, onClearConsole) { consoleOpen = false }
                }
            }
            // Close only reports CLOSE; removing the window is up to the host.
            IconButton(onClick = { onAction(BrowserChrome.Action.CLOSE) }, content = ComposableSingletons.`lambda-1`)
        }
    }
}

/** The symbol of a pill [action], at [size], tinted [tint]; [fadeEdges] draws it a little faded. */
@Composable
fun PillActionIcon(
    action: BrowserChrome.Action,
    tint: Color,
    size: Dp,
    fadeEdges: Boolean = false,
    contentDescription: String? = null,
) {
    // The when covers every Action, so a new enum value won't compile until it gets a symbol here.
    // FAVORITE always maps to the outline star; the pill draws the filled star itself for starred
    // pages.
    val symbol =
        when (action) {
            BrowserChrome.Action.FAVORITE -> MaterialSymbols.StarBorder
            BrowserChrome.Action.RELOAD -> MaterialSymbols.Refresh
            BrowserChrome.Action.CONSOLE -> MaterialSymbols.Code
            BrowserChrome.Action.CLOSE -> MaterialSymbols.Close
            BrowserChrome.Action.SITE_SETTINGS -> MaterialSymbols.settings
            BrowserChrome.Action.SITE_DATA -> MaterialSymbols.Folder
            BrowserChrome.Action.ACCESS_INFO -> MaterialSymbols.Key
        }
    // fadeEdges dims the whole icon to 80% opacity, not only its edges.
    Icon(symbol, contentDescription, Modifier.size(size).alpha(if (fadeEdges) 0.8f else 1f), tint)
}

/** The page's console lines, newest last, with Copy (all lines to the clipboard), Clear and Close. */
@Composable
fun ConsoleSheet(
    entries: List<String>,
    onClear: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Setting the clipboard suspends, so the Copy click launches it in a scope tied to this
    // sheet's composition.
    val clipboard = LocalClipboard.current
    val scope = rememberCoroutineScope()
    // A fixed 420 dp width keeps the menu the same size whatever the lines hold.
    Column(Modifier.width(420.dp).padding(horizontal = 8.dp).testTag("browser_console")) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringRes(Res.string.browser_pill_console), style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
            // Copies every line, joined by newlines, in the order shown.
            IconButton(onClick = { scope.launch { clipboard.setText(entries.joinToString("\n")) } }) {
                Icon(MaterialSymbols.contentCopy, stringRes(Res.string.browser_pill_console_copy), Modifier.size(20.dp))
            }
            // Clear leaves the sheet open; the list empties once the caller passes a state without
            // lines.
            IconButton(onClick = onClear) { Icon(MaterialSymbols.delete, stringRes(Res.string.browser_pill_console_clear), Modifier.size(20.dp)) }
            IconButton(onClick = onDismiss) { Icon(MaterialSymbols.close, stringRes(Res.string.browser_pill_close), Modifier.size(20.dp)) }
        }
        // A plain scrolling column: the menu that shows the sheet measures its content's intrinsic size, which lazy lists lack.
        Column(Modifier.heightIn(max = 240.dp).verticalScroll(rememberScrollState())) {
            // Lines render in monospace and wrap; a long console scrolls within the 240 dp cap.
            entries.forEach { Text(it, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall) }
        }
    }
}
