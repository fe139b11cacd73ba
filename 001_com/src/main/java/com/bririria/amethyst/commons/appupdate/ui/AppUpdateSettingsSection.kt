/*
 * Renders the app-update settings block from an AppUpdateController: it collects the controller's
 * autoCheck, state, skippedVersion and lastCheckAt flows with lifecycle awareness and redraws
 * whenever they change. From the current state it picks a status line, an install-method
 * description, an optional package-manager command, download progress and at most one action
 * button. Clicks either call back into the controller (setAutoCheck, install, checkNow,
 * restartToUpdate) or open the update's page through the platform URI handler. The controller owns
 * all state, and this code only reads it and forwards actions.
 */
package com.bririria.amethyst.commons.appupdate.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.bririria.amethyst.commons.appupdate.AppUpdateController
import com.bririria.amethyst.commons.appupdate.AppUpdateState
import com.bririria.amethyst.commons.appupdate.UpdateMethod
import com.bririria.amethyst.commons.appupdate.canInstall
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.app_check_now
import com.bririria.amethyst.commons.resources.app_copy_command
import com.bririria.amethyst.commons.resources.app_get_update
import com.bririria.amethyst.commons.resources.app_install_retry
import com.bririria.amethyst.commons.resources.app_install_update
import com.bririria.amethyst.commons.resources.app_relaunch
import com.bririria.amethyst.commons.resources.app_update_auto_check
import com.bririria.amethyst.commons.resources.app_update_auto_check_description
import com.bririria.amethyst.commons.resources.app_update_available_title
import com.bririria.amethyst.commons.resources.app_update_checking
import com.bririria.amethyst.commons.resources.app_update_current_version
import com.bririria.amethyst.commons.resources.app_update_downloading
import com.bririria.amethyst.commons.resources.app_update_last_checked
import com.bririria.amethyst.commons.resources.app_update_never_checked
import com.bririria.amethyst.commons.resources.app_update_ready
import com.bririria.amethyst.commons.resources.app_update_section
import com.bririria.amethyst.commons.resources.app_update_skipped
import com.bririria.amethyst.commons.resources.app_update_up_to_date
import com.bririria.amethyst.commons.ui.components.util.setText
import com.bririria.amethyst.commons.ui.note.timeAbsoluteNoDot
import com.bririria.amethyst.commons.ui.screen.loggedIn.settings.SettingsDivider
import com.bririria.amethyst.commons.ui.screen.loggedIn.settings.SettingsSection
import com.bririria.amethyst.commons.ui.screen.loggedIn.settings.SettingsSwitchTile
import com.bririria.amethyst.commons.ui.stringRes

import kotlinx.coroutines.launch

/**
 * Standalone "App update" settings block: current version, the install method,
 * the check/install buttons, and the auto-check toggle.
 */
@Composable
fun AppUpdateSettingsSection(controller: AppUpdateController) {
    // Collection pauses while the lifecycle is below STARTED, so the switch only reflects
    // controller changes while the screen is visible.
    val autoCheck by controller.autoCheck.collectAsStateWithLifecycle()

    // The switch callback is a method reference remembered per controller, so the tile gets the
    // same lambda on every recomposition unless the controller instance changes.
    SettingsSection(title = Res.string.app_update_section) {
        UpdateStatusRow(controller)
        SettingsDivider()

        // Toggle for automatic update checks.
        SettingsSwitchTile(
            leadingIcon = MaterialSymbols.sync,
            title = Res.string.app_update_auto_check,
            subtitle = Res.string.app_update_auto_check_description,
            checked = autoCheck,
            onCheckedChange = remember(controller) { controller::setAutoCheck },
        )
    }
}

/**
 * currentVersion and method are read as plain properties rather than collected. A change to either
 * only shows up when one of the three collected flows triggers a recomposition.
 */
@Composable
private fun UpdateStatusRow(controller: AppUpdateController) {
    val state by controller.state.collectAsStateWithLifecycle()
    val skipped by controller.skippedVersion.collectAsStateWithLifecycle()
    val lastCheckAt by controller.lastCheckAt.collectAsStateWithLifecycle()
    val uriHandler = LocalUriHandler.current

    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringRes(Res.string.app_update_current_version, controller.currentVersion),
            style = MaterialTheme.typography.titleMedium,
        )

        // Status line derived from the controller's state and the time of the
        // last check.
        val status =
            when (val s = state) {
                // A lastCheckAt of zero or less counts as never checked. For example, 0 gives the
                // never-checked text, while any positive timestamp is formatted into the
                // last-checked text.
                AppUpdateState.Idle ->
                    if (lastCheckAt > 0L) {
                        stringRes(Res.string.app_update_last_checked, timeAbsoluteNoDot(lastCheckAt))
                    } else {
                        stringRes(Res.string.app_update_never_checked)
                    }

                AppUpdateState.Checking -> stringRes(Res.string.app_update_checking)

                is AppUpdateState.UpToDate -> stringRes(Res.string.app_update_up_to_date)

                is AppUpdateState.Available ->
                    if (s.update.version == skipped) {
                        // Only an exact match with the stored skipped version gives the skipped
                        // text. Any other version, such as a newer one released after the skip,
                        // falls through to the available title.
                        stringRes(Res.string.app_update_skipped, s.update.version)
                    } else {
                        stringRes(Res.string.app_update_available_title, s.update.version)
                    }

                is AppUpdateState.Downloading -> stringRes(Res.string.app_update_downloading, s.update.version)

                is AppUpdateState.ReadyToRestart -> stringRes(Res.string.app_update_ready, s.update.version)

                is AppUpdateState.Failed -> stringRes(failureText(s.failure))
            }
        // A Text is emitted only when a status string was produced, so the column does not reserve
        // an empty line.
        if (status != null) {
            Text(
                text = status,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        // Description of the install method. Hidden for self-install and
        // system-installer methods while no update is pending.
        val pending =
            when (val s = state) {
                is AppUpdateState.Available -> s.update
                is AppUpdateState.Failed -> s.update
                else -> null
            }
        // For example, SelfInstall with state UpToDate has no pending update, so the description
        // is hidden. PackageManager in Idle is shown, and any method is shown while an Available
        // update or a Failed state that still carries an update is pending.
        val showMethod =
            pending != null ||
                (controller.method !is UpdateMethod.SelfInstall && controller.method !is UpdateMethod.SystemInstaller)
        if (showMethod) {
            // With nothing pending, updateHasFile defaults to true, so the description is worded
            // as if the method could install directly.
            Text(
                text = updateMethodText(controller.method, updateHasFile = pending?.canInstall ?: true),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // The full command for package-manager installs, as selectable
        // monospace text so it can be read and copied exactly.
        val method = controller.method
        // The command row depends only on the method, not on the state, so it stays visible even
        // when no update is pending.
        if (method is UpdateMethod.PackageManager) {
            CommandRow(method.command)
        }

        // Download progress while an update is downloading.
        (state as? AppUpdateState.Downloading)?.let { DownloadProgress(it) }

        // Action buttons for the current state.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each state maps to one button or none. Idle, UpToDate and any other state not listed
            // reach the else branch and get a plain check button.
            when (val s = state) {
                is AppUpdateState.Available ->
                    if (s.update.canInstall && method.canInstall) {
                        // Direct install needs both the update and the method to allow it. A
                        // skipped version still gets this button, because skipping only changes
                        // the status text.
                        OutlinedButton(onClick = remember(controller) { controller::install }) {
                            Text(stringRes(Res.string.app_install_update))
                        }
                    } else {
                        // Fall back to the release page.
                        OutlinedButton(onClick = remember(uriHandler, s) { { uriHandler.openUri(s.update.pageUrl) } }) {
                            // The lambda is keyed on the state as well as the handler, so a newly
                            // arrived Available update opens its own pageUrl instead of the one
                            // captured for an earlier update.
                            Text(stringRes(Res.string.app_get_update))
                        }
                    }

                // No button is shown while a check or download is in flight, so the user cannot
                // start a second one from here.
                AppUpdateState.Checking, // In-flight — no action.
                is AppUpdateState.Downloading,
                -> {
                }

                is AppUpdateState.ReadyToRestart ->
                    OutlinedButton(onClick = remember(controller) { controller::restartToUpdate }) {
                        Text(stringRes(Res.string.app_relaunch))
                    }

                is AppUpdateState.Failed -> {
                    // Retry the failed install if an update is still pending,
                    // otherwise re-run the whole check.
                    if (s.update != null) {
                        // Retrying calls the same install entry point used for a fresh Available
                        // update, keeping the pending update that Failed still carries.
                        OutlinedButton(onClick = remember(controller) { controller::install }) {
                            Text(stringRes(Res.string.app_install_retry))
                        }
                    } else {
                        // With no update attached to the failure, the failure came before an
                        // update was known, so the only useful action is a new check.
                        OutlinedButton(onClick = remember(controller) { controller::checkNow }) {
                            Text(stringRes(Res.string.app_check_now))
                        }
                    }
                }

                else ->
                    OutlinedButton(
                        onClick = remember(controller) { controller::checkNow },
                    ) { Text(stringRes(Res.string.app_check_now)) }
            }
        }
    }
}

/**
 * A package-manager install command shown as selectable monospace text,
 * with a copy action so it can be pasted into a terminal.
 */
@Composable
private fun CommandRow(command: String) {
    val clipboard = LocalClipboard.current
    // The copy runs in this composition-bound scope, so it is cancelled if the row leaves
    // composition before the clipboard write finishes.
    val scope = rememberCoroutineScope()

    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Weighting the selectable text takes all width left over by the button, so a long command
        // wraps instead of pushing the copy button off screen.
        SelectionContainer(modifier = Modifier.weight(1f)) {
            Text(
                text = command,
                style = MaterialTheme.typography.bodyMedium,
                fontFamily = FontFamily.Monospace,
            )
        }
        // The click lambda is keyed on the command as well, so after the method's command changes,
        // the button never copies a stale string.
        OutlinedButton(
            onClick =
                remember(scope, clipboard, command) {
                    { scope.launch { clipboard.setText(command) } }
                },
        ) {
            Text(stringRes(Res.string.app_copy_command))
        }
    }
}
