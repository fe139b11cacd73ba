/*
 * Shared pieces for the Cordn settings screens: a coordinator identity row, plus actions that load
 * key packages, export a backup, pick a restore file, paste a link and send a join request. Each
 * action writes its result, error text and busy flag into MutableStates passed in by the screen.
 * Every handler rethrows CancellationException, so a coroutine stopped by leaving the screen is
 * never shown as an error. Any other Exception goes into an error state, using the caller's
 * fallback text when the exception has no message.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.settings.cordn

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.model.cordn.CordnKeyPackageRow
import com.bririria.amethyst.commons.model.cordn.CordnRuntime
import com.bririria.amethyst.commons.ui.components.FileBytesAccess
import com.bririria.amethyst.commons.ui.components.util.getText
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.note.UserPicture
import com.bririria.amethyst.commons.ui.screen.loggedIn.chats.feed.types.observeUserNameByHex
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.cordn.client.CoordinatorConfig
import com.bririria.cordn.client.CordnLinkInspection
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A coordinator as a person: its picture and a name ([label], else its profile's name), then
 * [content], which gets that name.
 */
@Composable
fun CoordinatorIdentityRow(
    coordinatorPubKey: String,
    label: String?,
    accountViewModel: AccountViewModel,
    nav: INav,
    modifier: Modifier = Modifier,
    avatarSize: Dp = 32.dp,
    content: @Composable RowScope.(String) -> Unit,
) {
    // Observed by key, so the row updates as the coordinator's profile arrives. The name is used
    // only when label is null or blank.
    val profileName = observeUserNameByHex(coordinatorPubKey, accountViewModel)
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        UserPicture(coordinatorPubKey, avatarSize, accountViewModel = accountViewModel, nav = nav)
        // For example, label "Main" is shown as is, while label "  " falls back to the profile
        // name.
        content(label?.takeIf { it.isNotBlank() } ?: profileName)
    }
}

/** Loads the key packages the account has at [config]'s coordinator into [rows]. */
internal suspend fun reloadKeyPackages(
    runtime: CordnRuntime,
    config: CoordinatorConfig,
    failed: String,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    rows: MutableState<List<CordnKeyPackageRow>>,
) {
    // This function raises busy itself and lowers it in finally, so busy drops after success,
    // failure or cancellation alike.
    busy.value = true
    try {
        // On failure, rows keep their previous list. Error is only ever set here, never cleared on
        // success.
        rows.value = runtime.keyPackages(config.pubKey)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = e.message ?: failed
    } finally {
        busy.value = false
    }
}

/** Saves the passphrase-sealed backup where the user picks. */
internal fun export(
    runtime: CordnRuntime,
    scope: CoroutineScope,
    files: FileBytesAccess,
    exported: String,
    failed: String,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    status: MutableState<String?>,
    passphrase: MutableState<String>,
) {
    // Busy and error change before the coroutine starts, so the UI reflects the tap before the
    // save begins.
    busy.value = true
    error.value = null
    scope.launch {
        try {
            // Only a true result from files.save shows the exported status and clears the
            // passphrase; on false, neither changes.
            if (files.save("cordn-backup.bin", "application/octet-stream") { saveArchive(runtime, passphrase) }) {
                status.value = exported
                // Cleared only after a successful save, so a failed or refused save keeps the
                // passphrase for another try.
                passphrase.value = ""
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = e.message ?: failed
        } finally {
            busy.value = false
        }
    }
}

/** Reads a backup file the user picks into [pendingRestore]. */
internal fun pickRestore(
    scope: CoroutineScope,
    files: FileBytesAccess,
    failed: String,
    pendingRestore: MutableState<ByteArray?>,
    error: MutableState<String?>,
) {
    scope.launch {
        try {
            // A null from files.open leaves pendingRestore as it was. The bytes are only held
            // here; nothing is restored yet.
            files.open(listOf("*/*"))?.let { pendingRestore.value = it }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = e.message ?: failed
        }
    }
}

/** Puts the clipboard's text in [link] and inspects it. */
internal suspend fun pasteCordnLink(
    clipboard: Clipboard,
    link: MutableState<String>,
    inspection: MutableState<CordnLinkInspection?>,
) {
    // Null clipboard text returns without touching either state. Otherwise the trimmed text
    // replaces the link and is inspected at once, so the inspection always matches the field.
    val text = clipboard.getText()?.trim() ?: return
    link.value = text
    inspection.value = CordnLinkInspection.of(text)
}

/** Asks the link's coordinator to let this account into the group; [requestState] gets [requestSentLabel] when it is sent. */
internal suspend fun sendCordnLinkRequest(
    runtime: CordnRuntime,
    coordinator: CoordinatorConfig,
    valid: CordnLinkInspection.Valid,
    requestSentLabel: String,
    requestErrorLabel: String,
    requestState: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // Unlike reloadKeyPackages, this does not raise busy; the caller does, and the finally lowers
    // it either way.
    try {
        runtime.requestToJoin(coordinator, valid.ref.gid)
        requestState.value = requestSentLabel
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Errors land in requestState itself. For example, message "timeout" with label "Failed"
        // reads "Failed: timeout", and an exception with no message reads just "Failed".
        requestState.value = e.message?.let { "$requestErrorLabel: $it" } ?: requestErrorLabel
    } finally {
        busy.value = false
    }
}
