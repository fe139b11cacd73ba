package com.bririria.amethyst.commons.browser.ui.pill

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.ui.theme.ThemeComparisonRow
import kotlinx.collections.immutable.persistentListOf

/**
 * Previews for the Nostr Browser floating pill and its surrounding chrome.
 */

/** A framed preview surface: full width on a surfaceDim background, with a bottom inset, shown in both themes. */
@Composable
private fun PreviewFrame(content: @Composable () -> Unit) {
    ThemeComparisonRow {
        // Background comes before padding, so the 12 dp bottom inset is painted surfaceDim as well
        // rather than left transparent.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surfaceDim)
                    .padding(bottom = 12.dp),
            contentAlignment = Alignment.TopStart,
        ) { content() }
    }
}

/** Pill expanded — identity, relays and music key; the full navigation chrome. */
@Preview
@Composable
fun BrowserPillExpandedPreview() {
    PreviewFrame {
        // Page kind and session day come from BrowserPillPreviewState, so every pill preview
        // shares the same values and differs only in the arguments shown here.
        BrowserPill(
            currentUrl = "https://example.com/article",
            pageKind = BrowserPillPreviewState.pageKind,
            statusLabel = "Example Domain",
            isLoading = false,
            canGoBack = true,
            canGoForward = false,
            canShare = true,
            urlHistory = listOf("https://example.com/"),
            sessionDaySeconds = BrowserPillPreviewState.sessionDay,
            emptyLabel = "Tap the address bar and enter a URL",
            identityAvatarRes = "https://i.pravatar.cc/96?img=12",
            hostRelayCount = 3,
            guestSubmitRelayCount = 2,
            storageUsageLabel = "0 MB / 75 MB",
            pageAudible = true,
            musicMuted = false,
            captureModeAvailable = true,
            consoleLogCount = 12,
            permissionsActive = true,
            copyFeedback = false,
            recentsAvailable = true,
            recentCount = 4,
        )
    }
}

/** Pill expanded — a URL open in Tor mode but out of Tor scope: the ⬤ degrades to ⛨. */
@Preview
@Composable
fun BrowserPillTorOutOfScopePreview() {
    PreviewFrame {
        // This is the only preview that sets onionRouted. Pairing it with an http .onion URL gives
        // the out-of-scope state named above. With recents unavailable, recentCount stays 0 to
        // match.
        BrowserPill(
            currentUrl = "http://example.onion/page",
            pageKind = BrowserPillPreviewState.pageKind,
            statusLabel = "Example Onion",
            isLoading = false,
            canGoBack = true,
            canGoForward = false,
            canShare = true,
            urlHistory = listOf("http://example.onion/page"),
            sessionDaySeconds = BrowserPillPreviewState.sessionDay,
            emptyLabel = "Tap the address bar and enter a URL",
            identityAvatarRes = "https://i.pravatar.cc/96?img=12",
            hostRelayCount = 3,
            guestSubmitRelayCount = 2,
            storageUsageLabel = "0.4 MB / 75 MB",
            onionRouted = true,
            pageAudible = false,
            musicMuted = false,
            captureModeAvailable = true,
            consoleLogCount = 2,
            permissionsActive = false,
            copyFeedback = false,
            recentsAvailable = false,
            recentCount = 0,
        )
    }
}

/** Pill collapsed + address editor open with a suggestion dropdown. */
@Preview
@Composable
fun BrowserPillAddressEditorPreview() {
    PreviewFrame {
        // Starts collapsed with the address editor already open. Both history flags are false, so
        // no back or forward action is offered over the editor.
        BrowserPill(
            currentUrl = "https://news.ycombinator.com",
            pageKind = BrowserPillPreviewState.pageKind,
            statusLabel = "Hacker News",
            isLoading = false,
            canGoBack = false,
            canGoForward = false,
            canShare = true,
            urlHistory = listOf("https://news.ycombinator.com"),
            sessionDaySeconds = BrowserPillPreviewState.sessionDay,
            emptyLabel = "Tap the address bar and enter a URL",
            identityAvatarRes = "https://i.pravatar.cc/96?img=12",
            hostRelayCount = 3,
            guestSubmitRelayCount = 2,
            storageUsageLabel = "12 MB / 75 MB",
            pageAudible = false,
            musicMuted = false,
            captureModeAvailable = true,
            consoleLogCount = 0,
            permissionsActive = true,
            copyFeedback = false,
            recentsAvailable = true,
            recentCount = 7,
            defaultExpanded = false,
            initialIsUrlEditing = true,
        )
    }
}

/** Pill expanded over a published napplet — origin chips, capture mode, permissions active. */
@Preview
@Composable
fun BrowserPillNappletPreview() {
    PreviewFrame {
        // Sharing is off for the napplet URL. Each origin chip's second value is the first eight
        // characters of its first, so the shortened label visibly lines up with the full key.
        BrowserPill(
            currentUrl = "amethyst://napplet/croissants",
            pageKind = BrowserPillPreviewState.pageKind,
            statusLabel = "Croissant Recipes",
            isLoading = false,
            canGoBack = true,
            canGoForward = false,
            canShare = false,
            urlHistory = listOf("amethyst://napplet/croissants"),
            sessionDaySeconds = BrowserPillPreviewState.sessionDay,
            emptyLabel = "Tap the address bar and enter a URL",
            identityAvatarRes = "https://i.pravatar.cc/96?img=12",
            hostRelayCount = 3,
            guestSubmitRelayCount = 2,
            storageUsageLabel = "3.6 MB / 75 MB",
            pageAudible = false,
            musicMuted = false,
            captureModeAvailable = true,
            consoleLogCount = 7,
            permissionsActive = true,
            copyFeedback = false,
            recentsAvailable = true,
            recentCount = 2,
            originChips =
                persistentListOf(
                    PillOriginChip("a1b2c3d4-full-pubkey-hex", "a1b2c3d4"),
                    PillOriginChip("735c6fb0-full-pubkey-hex", "735c6fb0"),
                ),
        )
    }
}

/** Centre long-press — the bare drag-only hot-corner handles, all five edges. */
@Preview
@Composable
fun PillHandlesPreview() {
    ThemeComparisonRow {
        // A no-op drop handler is enough to draw the handles; nothing here reacts to a drop.
        PillHandles(onDrop = {})
    }
}

/** Find-in-page strip — WebView matches with next/previous navigation. */
@Preview
@Composable
fun FindInPagePreview() {
    ThemeComparisonRow {
        // The match status is handed over as a ready-made string, so the strip shows "3/12"
        // exactly as given.
        FindInPage(
            query = "nostr",
            status = "3/12",
            onFindNext = { },
            onFindPrev = { },
            onClose = { },
        )
    }
}

/** Console sheet — page console output with a level filter chip row. */
@Preview
@Composable
fun ConsoleSheetPreview() {
    ThemeComparisonRow {
        // The Log level is passed in directly, so the filter row draws with that chip selected.
        ConsoleSheet(
            entries = BrowserPillPreviewState.consoleEntries,
            level = NostrBrowserConsole.Level.Log,
            onLevelChange = { },
            onClear = { },
            onDismiss = { },
        )
    }
}

/** Inline permission prompt — camera/mic request with a two-line dialog rationale. */
@Preview
@Composable
fun PermissionPromptPreview() {
    PreviewFrame {
        // The blank line in the body splits the rationale into the two parts the prompt shows.
        // calling is false, so the prompt is rendered in its not-calling state.
        PermissionPrompt(
            resources = BrowserPillPreviewState.permissionResources,
            visual =
                PermissionVisual(
                    title = "Access your camera and microphone?",
                    body =
                        "This lets pages you visit with this browser (the Nostr " +
                            "Browser) open a video and audio call.\n\ndapp.example " +
                            "is asking to use your camera and microphone.",
                ),
            calling = false,
            onAsk = { },
            onAllow = { },
            onDeny = { },
            onOpenSettings = { },
        )
    }
}

/** Page dialog — a page-initiated alert()/prompt(), anchored under the pill. */
@Preview
@Composable
fun PageDialogPreview() {
    PreviewFrame {
        // An Alert is rendered here, so the prompt input is left empty and its change handler does
        // nothing.
        PageDialog(
            type = PageDialogType.Alert,
            message = "Please confirm before continuing to the next step.",
            promptInput = "",
            onPromptInputChange = { },
            onDismiss = { },
        )
    }
}

/** Leave-site dialog — confirms a main-frame navigation to another origin. */
@Preview
@Composable
fun LeaveSiteDialogPreview() {
    PreviewFrame {
        // The target is a bare host without a scheme, which is how the dialog receives it.
        LeaveSiteDialog(
            targetHost = "shop.example.org",
            onStay = { },
            onLeave = { },
        )
    }
}

/** Page-info sheet — host, protocol and TLS, relays, content and clipboard controls. */
@Preview
@Composable
fun PageInfoPreview() {
    PreviewFrame {
        // isApp is false, so the sheet is rendered as a web page's info rather than an app's.
        PageInfoSheet(
            info = BrowserPillPreviewState.pageInfo,
            isApp = false,
            onDismiss = { },
            onOpenSiteSettings = { },
            onSetAutoCopy = { },
            onCopyUrl = { },
            onCopyKey = { },
            onCopyEventJson = { },
        )
    }
}

/** Access sheet — recent URLs grouped by time. */
@Preview
@Composable
fun AccessInfoPreview() {
    PreviewFrame {
        // With no feed entries, only the time-grouped recents are shown. 280 dp is passed as the
        // feed section's maximum height.
        AccessInfoSheet(
            recents = BrowserPillPreviewState.recentUrls,
            feedEntryCount = 0,
            feedMaxHeight = 280.dp,
            onDismiss = { },
            onRemove = { },
            onClearAll = { },
            onResetSession = { },
        )
    }
}
