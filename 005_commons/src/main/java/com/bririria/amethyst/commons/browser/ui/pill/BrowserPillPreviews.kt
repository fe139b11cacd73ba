/*
 * Renders the Nostr Browser pill and its surrounding chrome (handles, find strip, console,
 * permission prompt, page dialogs and info sheets) with fixed sample inputs for the Compose
 * preview pane. There are two groups of previews. The public ones wrap their content in
 * PreviewFrame or a bare ThemeComparisonRow and read shared values from BrowserPillPreviewState.
 * The private ones wrap their content in RosePineBrowserPreview, read from BrowserPillSamples, and
 * call differently shaped signatures of BrowserPill, ConsoleSheet, PageInfoSheet and
 * AccessInfoSheet. Every callback is an empty lambda, the previews share no state beyond those
 * sample holders, and no call order is needed.
 */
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
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import com.bririria.amethyst.commons.browser.BrowserChrome
import com.bririria.amethyst.commons.browser.BrowserSitePermission

/**
 * Previews for the Nostr Browser floating pill and its surrounding chrome.
 */

/** A framed preview surface: full width on a surfaceDim background, with a bottom inset, shown in both themes. */
@Composable
private fun PreviewFrame(content: @Composable () -> Unit) {
    ThemeComparisonRow {
        // Background is applied before padding, so the 12 dp bottom inset is painted surfaceDim
        // too; swapping the two modifiers would leave the inset unpainted. TopStart pins content
        // narrower than the full width to the upper left.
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
        // All four public BrowserPill previews take pageKind and sessionDaySeconds from
        // BrowserPillPreviewState, so they differ only in the literals below. storageUsageLabel
        // arrives as finished text, not as byte counts.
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
        // This is the only preview that sets onionRouted, paired with an onion URL.
        // recentsAvailable false with recentCount 0 gives the no-recents case.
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
        // This is the only call that passes defaultExpanded and initialIsUrlEditing; every other
        // BrowserPill call leaves them at their defaults. canGoBack and canGoForward are both
        // false here.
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
        // canShare is false for this amethyst napplet URL, while the three web-URL previews pass
        // true. Each PillOriginChip gets a full key string and, second, its first eight
        // characters, so "a1b2c3d4-full-pubkey-hex" pairs with "a1b2c3d4".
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
    // This uses a bare ThemeComparisonRow rather than PreviewFrame, so the handles get no
    // surfaceDim backdrop or bottom inset.
    ThemeComparisonRow {
        PillHandles(onDrop = {})
    }
}

/** Find-in-page strip — WebView matches with next/previous navigation. */
@Preview
@Composable
fun FindInPagePreview() {
    ThemeComparisonRow {
        // status is passed as ready-made text, "3/12", whereas FindInPagePill below takes the
        // index and count as separate integers.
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
        // level is fixed at Log and onLevelChange discards the choice, so the filter cannot move
        // off Log in this preview.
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
        // The body is joined from three literals, and its blank line (the double newline) splits
        // it into two paragraphs under the separate title.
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
        // promptInput stays empty because onPromptInputChange drops every edit.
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
        // targetHost is a bare host name, without scheme or path.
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
        // isApp is false, and all six callbacks are no-ops, so the copy and settings controls do
        // nothing here.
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
        // feedEntryCount is zero, so this shows the sheet with no feed entries beside the recent
        // URLs; feedMaxHeight is given as 280 dp.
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

/**
 * This starts the private group: each preview uses RosePineBrowserPreview and BrowserPillSamples
 * in place of PreviewFrame and BrowserPillPreviewState. Here loading and adaptive are set on the
 * primal sample.
 */
@Preview
@Composable
private fun BrowserPillPrimalPreview() {
    RosePineBrowserPreview {
        BrowserPill(
            host = BrowserPillSamples.primal,
            loading = true,
            adaptive = true,
            onAction = {},
            onBell = {},
        )
    }
}

// Over Tor and out of scope, with the scope warning shown.
@Preview
@Composable
private fun BrowserPillOverTorOutOfScopePreview() {
    RosePineBrowserPreview {
        // Besides adaptive, only showScopeWarning is set; loading is not passed.
        BrowserPill(
            host = BrowserPillSamples.overTorOutOfScope,
            showScopeWarning = true,
            adaptive = true,
            onAction = {},
            onBell = {},
        )
    }
}

// Suggestions drop-down open while editing the URL.
@Preview
@Composable
private fun BrowserPillSuggestionsPreview() {
    RosePineBrowserPreview {
        // onSuggestSearch ignores its query and always returns BrowserPillSamples.suggestions, so
        // the dropdown content does not depend on urlText.
        BrowserPill(
            host = BrowserPillSamples.primal,
            adaptive = true,
            urlText = "https://njump.me/npub1sampleprofile",
            suggestionsOpen = true,
            onAction = {},
            onBell = {},
            onSuggestSearch = { _ -> BrowserPillSamples.suggestions },
        )
    }
}

// Napplet page.
@Preview
@Composable
private fun BrowserPillNappletLoadingPreview() {
    RosePineBrowserPreview {
        // The flags are identical to BrowserPillPrimalPreview, so the two previews differ only in
        // the host sample.
        BrowserPill(
            host = BrowserPillSamples.napplet,
            loading = true,
            adaptive = true,
            onAction = {},
            onBell = {},
        )
    }
}

// PillHandle states side by side.
@Preview
@Composable
private fun BrowserPillStatesRowPreview() {
    RosePineBrowserPreview {
        // The Row repeats PreviewFrame's surfaceDim background but pads 16 dp vertically.
        // SpaceEvenly gives the three handles equal gaps, and Top alignment lines up their tops.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surfaceDim)
                    .padding(vertical = 16.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            // PillHandle takes positional arguments: a sample state, a false flag and an empty
            // callback. copy(relayCount = 0) builds a zero-relay variant and leaves the shared
            // primal sample unchanged.
            PillHandle(
                BrowserPillSamples.primal.copy(relayCount = 0),
                false,
                {},
            )
            PillHandle(BrowserPillSamples.insecure, false, {})
            // copy sets relayCount to 2 on a new instance, so this handle shows two relays
            // whatever count the Tor sample holds.
            PillHandle(BrowserPillSamples.overTorOutOfScope.copy(relayCount = 2), false, {})
        }
    }
}

// Find-in-page with matches and with none.
@Preview
@Composable
private fun FindInPagePillPreview() {
    RosePineBrowserPreview {
        // The Column stacks two strips: match 2 of 12, then 0 of 0 for a query with no results.
        // autoFocus is false on both.
        Column(Modifier.background(MaterialTheme.colorScheme.surfaceDim)) {
            FindInPagePill(
                query = "zap",
                onQueryChange = {},
                currentMatch = 2,
                matchCount = 12,
                onNavigate = {},
                onDismiss = {},
                autoFocus = false,
            )
            FindInPagePill(
                query = "lightning address",
                onQueryChange = {},
                currentMatch = 0,
                matchCount = 0,
                onNavigate = {},
                onDismiss = {},
                autoFocus = false,
            )
        }
    }
}

@Preview
@Composable
private fun ConsoleSheetStatePreview() {
    RosePineBrowserPreview {
        // A single state object from BrowserPillSamples takes the place of the entries and level
        // arguments used by ConsoleSheetPreview.
        ConsoleSheet(
            state = BrowserPillSamples.console,
            onSendRequest = {},
            onClearLog = {},
            onDismiss = {},
        )
    }
}

@Preview
@Composable
private fun PermissionPromptCardPreview() {
    RosePineBrowserPreview {
        Box(Modifier.padding(16.dp)) {
            // The two permissions are requested together as a Set, so their order carries no
            // meaning. security is TOR here, while both dialog previews below use HTTPS.
            PermissionPromptCard(
                host = "meet.example.com",
                security = BrowserChrome.Security.TOR,
                permissions = setOf(BrowserSitePermission.CAMERA, BrowserSitePermission.MICROPHONE),
                onAllow = {},
                onBlock = {},
                onDismiss = {},
            )
        }
    }
}

@Preview
@Composable
private fun PageDialogCardPreview() {
    RosePineBrowserPreview {
        Box(Modifier.padding(16.dp)) {
            // PROMPT is given a defaultText of "Friends" and suppressible true. onSubmit takes
            // three arguments, all ignored, and compact is set to false explicitly.
            PageDialogCard(
                type = PageDialogType.PROMPT,
                host = "snort.social",
                security = BrowserChrome.Security.HTTPS,
                message = "Name this relay set",
                defaultText = "Friends",
                suppressible = true,
                onSubmit = { _, _, _ -> },
                compact = false,
            )
        }
    }
}

@Preview
@Composable
private fun BeforeUnloadDialogPreview() {
    RosePineBrowserPreview {
        Box(Modifier.padding(16.dp)) {
            // BEFORE_UNLOAD passes an empty message and omits defaultText, suppressible and
            // compact, so those take PageDialogCard's defaults.
            PageDialogCard(
                type = PageDialogType.BEFORE_UNLOAD,
                host = "habla.news",
                security = BrowserChrome.Security.HTTPS,
                message = "",
                onSubmit = { _, _, _ -> },
            )
        }
    }
}

@Preview
@Composable
private fun PageInfoSheetPreview() {
    RosePineBrowserPreview {
        // Padding comes before width, so the 380 dp applies inside the 16 dp inset; the Box
        // measures 16 + 380 + 16 = 412 dp across.
        Box(Modifier.padding(16.dp).width(380.dp)) {
            // This reuses the primal sample that drives the pill previews. onAction takes two
            // arguments, both ignored, and showPermissions is on.
            PageInfoSheet(
                state = BrowserPillSamples.primal,
                certificate = BrowserPillSamples.certificate,
                onAction = { _, _ -> },
                onDismiss = {},
                showPermissions = true,
            )
        }
    }
}

@Preview
@Composable
private fun AccessInfoSheetPreview() {
    RosePineBrowserPreview {
        Box(Modifier.padding(16.dp).width(380.dp)) {
            // Here permissions are plain text strings, not BrowserSitePermission values as in
            // PermissionPromptCardPreview. granted is true, and onRevoke does nothing.
            AccessInfoSheet(
                host = "Habla",
                granted = true,
                permissions =
                    listOf(
                        "Sign events as you",
                        "Publish to your relays",
                        "Upload files",
                    ),
                suppressible = true,
                onRevoke = {},
                onDismiss = {},
            )
        }
    }
}
