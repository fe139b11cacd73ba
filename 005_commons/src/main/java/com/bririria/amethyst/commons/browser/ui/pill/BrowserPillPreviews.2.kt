package com.bririria.amethyst.commons.browser.ui.pill

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.browser.BrowserChrome
import com.bririria.amethyst.commons.browser.BrowserSitePermission

/**
 * loading is true so the pill renders in its in-progress state.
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
private fun BrowserPillNappletPreview() {
    RosePineBrowserPreview {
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
        // fillMaxWidth with SpaceEvenly spreads the three handles across the row, and Top
        // alignment keeps them level even if their heights differ.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surfaceDim)
                    .padding(vertical = 16.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            // The sample is copied with only relayCount changed, so this handle shows the
            // zero-relay case beside the third handle's two relays.
            PillHandle(
                BrowserPillSamples.primal.copy(relayCount = 0),
                false,
                {},
            )
            PillHandle(BrowserPillSamples.insecure, false, {})
            PillHandle(BrowserPillSamples.overTorOutOfScope.copy(relayCount = 2), false, {})
        }
    }
}

// Find-in-page with matches and with none.
@Preview
@Composable
private fun FindInPagePillPreview() {
    RosePineBrowserPreview {
        Column(Modifier.background(MaterialTheme.colorScheme.surfaceDim)) {
            // This shows match 2 of 12. autoFocus is false in both pills, so neither asks for
            // focus while the preview renders.
            FindInPagePill(
                query = "zap",
                onQueryChange = {},
                currentMatch = 2,
                matchCount = 12,
                onNavigate = {},
                onDismiss = {},
                autoFocus = false,
            )
            // A query with 0 of 0 matches covers the empty-result state next to the populated one
            // above.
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
private fun ConsoleSheetPreview() {
    RosePineBrowserPreview {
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
            // Two permissions are requested together over TOR, so the card renders a
            // multi-permission prompt on a non-HTTPS security state.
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
private fun PageDialogPreview() {
    RosePineBrowserPreview {
        Box(Modifier.padding(16.dp)) {
            // PROMPT with defaultText and suppressible set shows the text field prefilled, along
            // with the suppress option, at full size.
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
            // suppressible and compact are left at their defaults here, unlike the PROMPT preview,
            // which sets them explicitly.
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
        // The fixed 380dp width keeps the sheet from stretching to the full preview canvas.
        Box(Modifier.padding(16.dp).width(380.dp)) {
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
        // The same 380dp width as the page info preview lets the two sheets be compared at one
        // size.
        Box(Modifier.padding(16.dp).width(380.dp)) {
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
