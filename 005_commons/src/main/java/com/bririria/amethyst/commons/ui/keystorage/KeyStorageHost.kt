package com.bririria.amethyst.commons.ui.keystorage

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.bririria.amethyst.commons.keystorage.KeyPrompt
import com.bririria.amethyst.commons.keystorage.KeyStorageController
import com.bririria.amethyst.commons.keystorage.KeyStorageStatus
import kotlinx.coroutines.launch

/**
 * CompositionLocal carrying the active [KeyStorageController]. Null when
 * no controller has been installed by [KeyStorageHost].
 */
val LocalKeyStorage = staticCompositionLocalOf<KeyStorageController?> { null }

/**
 * Installs the key-storage controller into the Compose tree and
 * auto-presents the prompt dialogs the controller emits over
 * [KeyStorageController.prompts], plus the keyring-unreachable alert.
 *
 * With a `null` controller only [content] is rendered.
 */
@Composable
fun KeyStorageHost(
    controller: KeyStorageController?,
    content: @Composable () -> Unit,
) {
    // Without a controller, LocalKeyStorage stays null for content and no prompt or alert is ever
    // shown.
    if (controller == null) {
        content()
        return
    }
    CompositionLocalProvider(LocalKeyStorage provides controller) {
        content()
        KeyPromptDialogs(controller)
        KeyringUnreachableAlert(controller)
    }
}

/**
 * Renders the dialog matching the controller's pending prompt
 * ([UnlockKeysDialog] / [CreateKeyPasswordDialog] / [EnterKeyDialog]),
 * or nothing when no prompt is pending.
 */
@Composable
private fun KeyPromptDialogs(controller: KeyStorageController) {
    // Collection pauses while the lifecycle is below STARTED, so pending prompts are not rendered
    // in the background.
    val prompt by controller.prompts.pending.collectAsStateWithLifecycle()
    when (val p = prompt) {
        is KeyPrompt.Unlock -> UnlockKeysDialog(p)
        is KeyPrompt.CreatePassword -> CreateKeyPasswordDialog(p)
        is KeyPrompt.EnterKey -> EnterKeyDialog(p)
        null -> Unit
    }
}

/**
 * Alert shown while the controller reports the keyring as unreachable.
 *
 * Confirming retries the controller; both confirming and dismissing hide
 * the alert for the current [KeyStorageStatus.KeyringUnreachable] value.
 * It is shown again once a status that is not equal to the dismissed one
 * is reported.
 */
@Composable
private fun KeyringUnreachableAlert(controller: KeyStorageController) {
    val status by controller.status.collectAsStateWithLifecycle()
    // Returning before remember drops the dismissed state whenever the status is not
    // KeyringUnreachable, so a later unreachable status shows the alert again.
    val unreachable = status as? KeyStorageStatus.KeyringUnreachable ?: return

    var dismissed by remember { mutableStateOf<KeyStorageStatus?>(null) }
    // Compared by equality, so a new status equal to the dismissed one keeps the alert hidden.
    if (dismissed == unreachable) return

    val scope = rememberCoroutineScope()
    // Confirm hides the alert before launching retry, so it stays hidden while retry runs,
    // whatever retry returns.
    KeyringUnreachableDialog(
        status = unreachable,
        onConfirm = {
            dismissed = unreachable
            scope.launch { controller.retry() }
        },
        onDismiss = { dismissed = unreachable },
    )
}
