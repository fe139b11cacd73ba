/*
 * Shows the login-screen key storage controls: an optional "remember key" switch and a
 * status-dependent notice banner. KeyStorageLoginOptions reads the controller from LocalKeyStorage
 * and collects its status. It then passes the controller and status to KeyStorageLoginBanner.
 * Banner actions run the controller's suspend calls (retry, unlock, saveKeys) in a coroutine scope
 * owned by the composition.
 */
package com.bririria.amethyst.commons.ui.keystorage

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.bririria.amethyst.commons.account.ui.LoggedOffBanner
import com.bririria.amethyst.commons.account.ui.LoggedOffSwitchRow
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.keystorage.KeyStorageController
import com.bririria.amethyst.commons.keystorage.KeyStorageStatus
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.key_storage_login_notice_locked
import com.bririria.amethyst.commons.resources.key_storage_login_notice_not_kept
import com.bririria.amethyst.commons.resources.key_storage_login_notice_unreachable
import com.bririria.amethyst.commons.resources.key_storage_remember_key
import com.bririria.amethyst.commons.resources.key_storage_save_keys
import com.bririria.amethyst.commons.resources.key_storage_try_again
import com.bririria.amethyst.commons.resources.key_storage_unlock
import com.bririria.amethyst.commons.ui.stringRes
import kotlinx.coroutines.launch

/**
 * The "remember this key" switch, shown when [offerRememberKey] holds and keys can be kept,
 * followed by a key storage notice banner matching the current status.
 *
 * Renders nothing when no controller is provided.
 */
@Composable
fun KeyStorageLoginOptions(
    rememberKey: Boolean,
    onRememberKeyChange: (Boolean) -> Unit,
    offerRememberKey: Boolean = true,
) {
    // Returning here skips both the switch and the banner, so a missing controller leaves the
    // section empty.
    val controller = LocalKeyStorage.current ?: return
    // Collection follows the lifecycle, so status changes recompose the switch and the banner
    // together.
    val status by controller.status.collectAsStateWithLifecycle()

    // The switch is hidden when offerRememberKey is false or when the status is NotKept.
    if (offerRememberKey && status != KeyStorageStatus.NotKept) {
        LoggedOffSwitchRow(
            symbol = MaterialSymbols.Lock,
            label = stringRes(Res.string.key_storage_remember_key),
            checked = rememberKey,
            onCheckedChange = onRememberKeyChange,
        )
    }

    // offerRememberKey becomes typingKey, so the NotKept banner appears only where the remember
    // switch would be offered.
    KeyStorageLoginBanner(controller, status, offerRememberKey)
}

@Composable
private fun KeyStorageLoginBanner(
    controller: KeyStorageController,
    status: KeyStorageStatus,
    typingKey: Boolean,
) {
    // Launched actions are cancelled when this banner leaves composition; each onAction lambda is
    // remembered per scope and controller so it stays stable across recompositions.
    val scope = rememberCoroutineScope()
    // Any status not matched below renders no banner.
    when (status) {
        is KeyStorageStatus.KeyringUnreachable ->
            LoggedOffBanner(
                symbol = MaterialSymbols.Warning,
                message = stringRes(Res.string.key_storage_login_notice_unreachable),
                isDanger = true,
                actionLabel = stringRes(Res.string.key_storage_try_again),
                onAction = remember(scope, controller) { { scope.launch { controller.retry() } } },
            )
        is KeyStorageStatus.PasswordFile ->
            if (status.hasPassword && !status.unlocked) {
                // A password file with no password, or one already unlocked, needs no banner.
                LoggedOffBanner(
                    symbol = MaterialSymbols.Lock,
                    message = stringRes(Res.string.key_storage_login_notice_locked),
                    actionLabel = stringRes(Res.string.key_storage_unlock),
                    onAction = remember(scope, controller) { { scope.launch { controller.unlock() } } },
                )
            }
        // Outside the typing-key flow, NotKept shows nothing.
        KeyStorageStatus.NotKept ->
            if (typingKey) {
                LoggedOffBanner(
                    symbol = MaterialSymbols.Info,
                    message = stringRes(Res.string.key_storage_login_notice_not_kept),
                    actionLabel = stringRes(Res.string.key_storage_save_keys),
                    onAction = remember(scope, controller) { { scope.launch { controller.saveKeys() } } },
                )
            }
        else -> {}
    }
}
