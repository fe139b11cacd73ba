/*
 * Draws a three-dot button that opens a dropdown of workspace actions. One action mints an invite
 * URL for the given relay in a coroutine and reports the outcome in one of two dialogs. Four
 * remembered values tie this together: menuOpen drives the dropdown, minting blocks a second
 * request and swaps the item's icon for a spinner, and result and error each show their dialog
 * while non-null. Callers supply the navigation callbacks, and the mint call gets its HTTP client
 * and authorization from the AccountViewModel.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.buzz

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.unit.dp

import com.bririria.amethyst.commons.actions.buzzInviteMintingSupported
import com.bririria.amethyst.commons.actions.mintBuzzInviteUrl
import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.buzz_invite_share
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.ui.components.rememberTextSharer
import com.bririria.amethyst.commons.ui.components.util.setText
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * Buzz workspace-header overflow menu. Besides the optional "add all", the agent
 * console and "add people" entries it carries "mint an invite link" (via
 * [mintBuzzInviteUrl]): on success the minted invite URL is shown in a
 * copyable/shareable dialog, on failure the error message is shown.
 *
 * The mint item is only shown when [buzzInviteMintingSupported] is true.
 */
@Composable
fun BuzzWorkspaceOverflowMenu(
    relay: NormalizedRelayUrl,
    accountViewModel: AccountViewModel,
    onAddPeople: () -> Unit,
    onOpenAgentConsole: () -> Unit,
    onAddAll: (() -> Unit)? = null,
) {
    var menuOpen by remember { mutableStateOf(false) }
    // Stays true from the click until the launched coroutine ends, whether it returns, throws or
    // is cancelled, because the finally block resets it.
    var minting by remember { mutableStateOf(false) }
    // A non-null value opens the invite dialog; setting it back to null closes the dialog.
    var result by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // The scope is tied to this composition, so leaving the screen cancels a mint that is still
    // running.
    val scope = rememberCoroutineScope()
    val sharer = rememberTextSharer()
    // Resolved during composition so the share click handler, which runs outside composition, can
    // pass it on as a plain string.
    val shareTitle = stringRes(Res.string.buzz_invite_share)
    val clipboard = LocalClipboard.current

    IconButton(onClick = { menuOpen = true }) {
        Icon(MaterialSymbols.MoreVert, contentDescription = "Workspace menu")
    }

    DropdownMenu(
        expanded = menuOpen,
        onDismissRequest = { menuOpen = false },
    ) {
        // The entry appears only when a callback is passed; the default null hides it.
        if (onAddAll != null) {
            DropdownMenuItem(
                text = { Text("Join all groups") },
                onClick = {
                    menuOpen = false
                    onAddAll()
                },
                leadingIcon = { Icon(MaterialSymbols.Add, contentDescription = null, modifier = Modifier.size(20.dp)) },
            )
        }
        DropdownMenuItem(
            text = { Text("Work board") },
            onClick = {
                menuOpen = false
                onOpenAgentConsole()
            },
            leadingIcon = { Icon(MaterialSymbols.Forum, contentDescription = null, modifier = Modifier.size(20.dp)) },
        )
        DropdownMenuItem(
            text = { Text("Add people") },
            onClick = {
                menuOpen = false
                onAddPeople()
            },
            leadingIcon = { Icon(MaterialSymbols.PersonAdd, contentDescription = null, modifier = Modifier.size(20.dp)) },
        )
        if (buzzInviteMintingSupported) {
            // A click closes the menu first. It returns early while a mint is running, on top of
            // enabled = !minting greying the item out. It also clears any old error so a stale
            // message cannot show beside a new result.
            DropdownMenuItem(
                text = { Text("Mint an invite link") },
                leadingIcon = {
                    if (minting) {
                        // The spinner is 18dp against the icon's 20dp, which keeps the row about
                        // the same size while minting.
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            strokeWidth = 2.dp,
                        )
                    } else {
                        Icon(
                            MaterialSymbols.Link,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                        )
                    }
                },
                onClick = {
                    menuOpen = false
                    if (minting) return@DropdownMenuItem
                    minting = true
                    error = null
                    scope.launch {
                        try {
                            // On success this assignment opens the invite dialog. The account's
                            // createHTTPAuthorization is passed as a bound reference so
                            // mintBuzzInviteUrl can ask for authorization itself.
                            result =
                                mintBuzzInviteUrl(
                                    httpClientBuilder = accountViewModel.httpClientBuilder,
                                    relayUrl = relay,
                                    authorize = accountViewModel.account::createHTTPAuthorization,
                                )
                        } catch (e: Exception) {
                            // Cancellation is rethrown so the coroutine ends as cancelled instead
                            // of showing an error dialog; the finally block still clears minting.
                            if (e is CancellationException) throw e
                            // Falls back to toString when the exception has no message, so the
                            // dialog never shows an empty body.
                            error = e.message ?: e.toString()
                        } finally {
                            minting = false
                        }
                    }
                },
                enabled = !minting,
            )
        }
    }

    // Share hands the URL to the platform sharer, and Copy writes it to the clipboard in a
    // coroutine. Both buttons, and dismissing the dialog, set result to null at once, without
    // waiting for the copy to finish.
    result?.let { minted ->
        AlertDialog(
            onDismissRequest = { result = null },
            confirmButton = {
                TextButton(onClick = {
                    sharer.share(minted, null, shareTitle)
                    result = null
                }) {
                    Text(stringRes(Res.string.buzz_invite_share))
                }
            },
            dismissButton = {
                TextButton(onClick = {
                    scope.launch { clipboard.setText(minted) }
                    result = null
                }) {
                    Text("Copy")
                }
            },
            title = { Text("Invite link") },
            text = {
                SelectionContainer {
                    // SelectionContainer lets the user select and copy the URL by hand, apart from
                    // the buttons.
                    Text(minted, style = MaterialTheme.typography.bodyMedium)
                }
            },
        )
    }

    // Shown while a failed mint's message is set. OK and dismissing the dialog both clear it, and
    // the next mint attempt clears it too.
    error?.let { message ->
        AlertDialog(
            onDismissRequest = { error = null },
            confirmButton = {
                TextButton(onClick = { error = null }) { Text("OK") }
            },
            title = { Text("Could not mint an invite") },
            text = { Text(message, color = MaterialTheme.colorScheme.error) },
        )
    }
}
