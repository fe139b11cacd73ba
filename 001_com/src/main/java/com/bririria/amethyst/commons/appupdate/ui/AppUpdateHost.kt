/*
 * Shows app update prompts in a Compose UI. AppUpdateHost publishes the controller through
 * LocalAppUpdates and, when one is given, adds AppUpdatePrompt. AppUpdatePrompt collects the
 * controller's state and skipped version, turns the state into a prompt key, and picks one
 * PromptDialog variant for each phase. Dismissal is tracked per key and skipping per version, so
 * the two hide prompts for different lengths of time. The remaining helpers map a download, an
 * update method and a failure to a progress bar or text. They read only their arguments, apart
 * from the string lookups through stringRes.
 */
package com.bririria.amethyst.commons.appupdate.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.bririria.amethyst.commons.appupdate.AppUpdateController
import com.bririria.amethyst.commons.appupdate.AppUpdateState
import com.bririria.amethyst.commons.appupdate.UpdateFailure
import com.bririria.amethyst.commons.appupdate.UpdateMethod
import com.bririria.amethyst.commons.appupdate.canInstall
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.app_update_available_body
import com.bririria.amethyst.commons.resources.app_update_available_title
import com.bririria.amethyst.commons.resources.app_update_downloading
import com.bririria.amethyst.commons.resources.app_update_failed_check
import com.bririria.amethyst.commons.resources.app_update_failed_download
import com.bririria.amethyst.commons.resources.app_update_failed_install
import com.bririria.amethyst.commons.resources.app_update_failed_not_writable
import com.bririria.amethyst.commons.resources.app_update_failed_verification
import com.bririria.amethyst.commons.resources.app_update_hide
import com.bririria.amethyst.commons.resources.app_update_install
import com.bririria.amethyst.commons.resources.app_update_later
import com.bririria.amethyst.commons.resources.app_update_method_download
import com.bririria.amethyst.commons.resources.app_update_method_move
import com.bririria.amethyst.commons.resources.app_update_method_package_manager
import com.bririria.amethyst.commons.resources.app_update_method_self
import com.bririria.amethyst.commons.resources.app_update_method_system
import com.bririria.amethyst.commons.resources.app_update_open_page
import com.bririria.amethyst.commons.resources.app_update_ready
import com.bririria.amethyst.commons.resources.app_update_ready_title
import com.bririria.amethyst.commons.resources.app_update_restart
import com.bririria.amethyst.commons.resources.app_update_retry
import com.bririria.amethyst.commons.resources.app_update_unsigned
import com.bririria.amethyst.commons.resources.app_update_whats_new
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.ui.components.PromptDialog

import org.jetbrains.compose.resources.StringResource

// CompositionLocal holding the AppUpdateController. Nullable with a null
// default so consumers composed outside an AppUpdateHost get no controller.
val LocalAppUpdates = compositionLocalOf<AppUpdateController?> { null }

/**
 * Top-level wiring for updates.
 *
 * Always provides [LocalAppUpdates], then composes the content and, when a
 * controller is given, the update prompt driven by the controller's state.
 */
@Composable
fun AppUpdateHost(
    controller: AppUpdateController?,
    content: @Composable () -> Unit,
) {
    CompositionLocalProvider(LocalAppUpdates provides controller) {
        content()
        if (controller != null) {
            AppUpdatePrompt(controller)
        }
    }
}

/** Shows the dialog matching the current update phase, unless dismissed or skipped. */
@Composable
private fun AppUpdatePrompt(controller: AppUpdateController) {
    // Pausing collection below the STARTED lifecycle state means a hidden screen does not
    // recompose on every progress update.
    val state by controller.state.collectAsStateWithLifecycle()
    // Compared against the available version below, so a version passed to controller.skip hides
    // its Available prompt for as long as the controller reports it as skipped.
    val skipped by controller.skippedVersion.collectAsStateWithLifecycle()

    // This holds a single key, so dismissing a new prompt replaces the old one. It uses plain
    // remember, so the value is lost if AppUpdatePrompt leaves the composition.
    val dismissedFor = remember { mutableStateOf<String?>(null) }

    // Key of the current prompt; it only depends on the phase and version,
    // not on download progress.
    val prompt = promptKey(state) ?: return

    // Dismissing remembers the key shown, so the prompt stays hidden until
    // the key changes.
    if (prompt == dismissedFor.value) return
    // Keyed on prompt, so the callback always records the key currently shown. After it runs, the
    // next recomposition hits the early return above.
    val dismiss = remember(prompt) { { dismissedFor.value = prompt } }

    // Binds the state to a local, because a delegated property cannot be smart cast to the matched
    // subtype.
    when (val s = state) {
        is AppUpdateState.Available -> {
            // Skipped versions stay silent.
            if (s.update.version != skipped) {
                // Skipping is checked after dismissal, so a skipped version stays silent even once
                // its dismissed key is replaced by a new one.
                AvailableDialog(controller, s, dismiss)
            }
        }

        is AppUpdateState.Downloading -> {
            // The downloading key leaves out bytesRead, so a dismissal here lasts for the whole
            // download of this version.
            DownloadingDialog(s, dismiss)
        }

        is AppUpdateState.ReadyToRestart -> {
            // Restart calls the controller. Later only records the "ready:" key, so the prompt
            // comes back if the controller reaches this phase for another version.
            PromptDialog(
                symbol = MaterialSymbols.Download,
                title = stringRes(Res.string.app_update_ready_title),
                description = stringRes(Res.string.app_update_ready, s.update.version),
                confirmText = stringRes(Res.string.app_update_restart),
                onConfirm = controller::restartToUpdate,
                dismissText = stringRes(Res.string.app_update_later),
                onDismiss = dismiss,
            )
        }

        is AppUpdateState.Failed -> {
            val update = s.update ?: return // no dialog without a candidate update
            // Retry calls controller.install for every failure kind, including a failed check. The
            // title reuses the "available" wording with the candidate's version.
            PromptDialog(
                symbol = MaterialSymbols.Warning,
                title = stringRes(Res.string.app_update_available_title, update.version),
                description = stringRes(failureText(s.failure)),
                confirmText = stringRes(Res.string.app_update_retry),
                onConfirm = controller::install,
                dismissText = stringRes(Res.string.app_update_later),
                onDismiss = dismiss,
                isError = true,
            )
        }

        else -> {}
    }
}

/**
 * The "failed:" key includes the failure kind. A retry that fails in a different way shows again,
 * even if the earlier failure was dismissed. Example: with version 2.1, dismissing
 * "failed:2.1:DOWNLOAD_FAILED" still lets "failed:2.1:VERIFICATION_FAILED" appear. Any phase not
 * listed returns null, so no dialog is shown.
 */
private fun promptKey(state: AppUpdateState): String? =
    when (state) {
        is AppUpdateState.Available -> "available:${state.update.version}"
        is AppUpdateState.Downloading -> "downloading:${state.update.version}"
        is AppUpdateState.ReadyToRestart -> "ready:${state.update.version}"
        is AppUpdateState.Failed -> state.update?.let { "failed:${it.version}:${state.failure}" }
        else -> null
    }

@Composable
private fun AvailableDialog(
    controller: AppUpdateController,
    available: AppUpdateState.Available,
    dismiss: () -> Unit,
) {
    val update = available.update
    val uriHandler = LocalUriHandler.current
    // Both the update and the controller's method must allow installing. Example:
    // update.canInstall true but method.canInstall false gives the "open page" button and the
    // browser path.
    val installable = update.canInstall && controller.method.canInstall
    val confirmText =
        stringRes(if (installable) Res.string.app_update_install else Res.string.app_update_open_page)
    val confirm: () -> Unit = {
        if (installable) {
            // There is no dismiss here, so the prompt stays under its "available" key until the
            // controller's state changes the key.
            controller.install()
        } else {
            // Not installable here: open the release page instead.
            uriHandler.openUri(update.pageUrl)
            // The page is opened first, and then only this "available" key is hidden. Unlike Hide,
            // this does not mark the version as skipped.
            dismiss()
        }
    }

    // The trailing lambda adds release notes, the update method line and a Hide button below the
    // description.
    PromptDialog(
        symbol = MaterialSymbols.Download,
        title = stringRes(Res.string.app_update_available_title, update.version),
        description = stringRes(Res.string.app_update_available_body, controller.currentVersion),
        confirmText = confirmText,
        onConfirm = confirm,
        dismissText = stringRes(Res.string.app_update_later),
        onDismiss = dismiss,
    ) {
        // Blank or whitespace-only notes leave out the whole section, heading included.
        if (update.releaseNotes.isNotBlank()) {
            ReleaseNotes(update.releaseNotes)
        }
        // update.canInstall is passed as updateHasFile, and it chooses between the method text and
        // the unsigned text.
        Text(
            text = updateMethodText(controller.method, update.canInstall),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // Both steps are needed. skip silences this version's future Available states, and dismiss
        // hides the dialog at once, before the skipped flow is collected again.
        TextButton(
            onClick = {
                controller.skip(update.version)
                dismiss()
            },
        ) {
            Text(
                text = stringRes(Res.string.app_update_hide),
            )
        }
    }
}

@Composable
private fun ReleaseNotes(markdown: String) {
    // Shown as plain text, without markdown parsing.
    Column(verticalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.fillMaxWidth()) {
        Text(
            text = stringRes(Res.string.app_update_whats_new),
            style = MaterialTheme.typography.titleSmall,
        )
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.surfaceVariant,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // Selectable text; the height cap with scrolling keeps long notes
            // from pushing the rest of the dialog off-screen.
            SelectionContainer {
                Text(
                    text = markdown.trim(),
                    style = MaterialTheme.typography.bodySmall,
                    modifier =
                        Modifier
                            .heightIn(max = 200.dp)
                            .verticalScroll(rememberScrollState())
                            .padding(12.dp),
                )
            }
        }
    }
}

/**
 * Confirm and dismiss both call the same dismiss callback, so the only action this dialog offers
 * is hiding itself.
 */
@Composable
private fun DownloadingDialog(
    downloading: AppUpdateState.Downloading,
    dismiss: () -> Unit,
) {
    // Hiding only closes the dialog; the download itself goes on.
    PromptDialog(
        symbol = MaterialSymbols.Download,
        title = stringRes(Res.string.app_update_downloading, downloading.update.version),
        description = null,
        confirmText = stringRes(Res.string.app_update_hide),
        onConfirm = dismiss,
        dismissText = "",
        onDismiss = dismiss,
    ) {
        // The trailing lambda places the progress bar in the dialog body, since the description is
        // null.
        DownloadProgress(downloading)
    }
}

/**
 * This is public, so a caller holding a Downloading state can show the same progress bar outside
 * the dialog.
 */
@Composable
fun DownloadProgress(state: AppUpdateState.Downloading) {
    val total = state.totalBytes
    // A null or zero total selects the indeterminate bar, which also avoids dividing by zero.
    if (total != null && total > 0L) {
        // Example: 5,000,000 bytes read of 20,000,000 gives 0.25. The coerceIn below clamps to 1
        // if bytesRead ever exceeds the total.
        val frac = state.bytesRead.toFloat() / total
        LinearProgressIndicator(
            progress = { frac.coerceIn(0f, 1f) },
            modifier = Modifier.fillMaxWidth(),
        )
    } else {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }
}

/**
 * Each method maps to one string, and the when must stay exhaustive, so a new UpdateMethod case
 * fails to compile until it gets a branch here.
 */
@Composable
fun updateMethodText(
    method: UpdateMethod,
    updateHasFile: Boolean,
): String =
    when (method) {
        // Self and system installs share one rule: without an installable file they show the
        // unsigned text instead of the method text.
        UpdateMethod.SelfInstall ->
            stringRes(if (updateHasFile) Res.string.app_update_method_self else Res.string.app_update_unsigned)

        UpdateMethod.SystemInstaller ->
            stringRes(if (updateHasFile) Res.string.app_update_method_system else Res.string.app_update_unsigned)

        is UpdateMethod.PackageManager ->
            stringRes(
                Res.string.app_update_method_package_manager,
                method.name,
                method.command,
            )

        // These two cases ignore updateHasFile and always show a fixed text.
        UpdateMethod.MoveToApplications ->
            stringRes(Res.string.app_update_method_move)

        UpdateMethod.DownloadPage ->
            stringRes(Res.string.app_update_method_download)
    }

/**
 * This returns a resource rather than text; the Failed dialog resolves it through stringRes. The
 * when must cover every UpdateFailure, so adding a value requires a branch here.
 */
fun failureText(failure: UpdateFailure): StringResource =
    when (failure) {
        UpdateFailure.CHECK_FAILED -> Res.string.app_update_failed_check
        UpdateFailure.DOWNLOAD_FAILED -> Res.string.app_update_failed_download
        UpdateFailure.VERIFICATION_FAILED -> Res.string.app_update_failed_verification
        UpdateFailure.NOT_WRITABLE -> Res.string.app_update_failed_not_writable
        UpdateFailure.INSTALL_FAILED -> Res.string.app_update_failed_install
    }
