package com.bririria.amethyst.commons.ui.keystorage

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbol
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.keystorage.KeyStorageStatus
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.key_storage_status_keyring
import com.bririria.amethyst.commons.resources.key_storage_status_file_locked
import com.bririria.amethyst.commons.resources.key_storage_status_file_unlocked
import com.bririria.amethyst.commons.resources.key_storage_status_not_kept
import com.bririria.amethyst.commons.resources.key_storage_status_unreachable
import com.bririria.amethyst.commons.ui.stringRes

/** The symbol of a key storage state. */
fun keyStorageSymbol(status: KeyStorageStatus): MaterialSymbol =
    when (status) {
        KeyStorageStatus.Keyring -> MaterialSymbols.Key
        is KeyStorageStatus.KeyringUnreachable -> MaterialSymbols.Warning
        is KeyStorageStatus.PasswordFile -> if (status.hasPassword && !status.unlocked) MaterialSymbols.Lock else MaterialSymbols.LockOpen
        KeyStorageStatus.NotKept -> MaterialSymbols.Info
    }

/** One line telling where keys are kept. */
@Composable
fun keyStorageDescription(status: KeyStorageStatus): String =
    when (status) {
        KeyStorageStatus.Keyring -> stringRes(Res.string.key_storage_status_keyring)
        is KeyStorageStatus.KeyringUnreachable -> stringRes(Res.string.key_storage_status_unreachable)
        is KeyStorageStatus.PasswordFile ->
            if (status.hasPassword && !status.unlocked) {
                stringRes(Res.string.key_storage_status_file_locked)
            } else {
                stringRes(Res.string.key_storage_status_file_unlocked)
            }
        KeyStorageStatus.NotKept -> stringRes(Res.string.key_storage_status_not_kept)
    }

/** The reason behind a key storage error, in small error-coloured text. */
@Composable
fun KeyStorageErrorDetails(detail: String) {
    Text(
        text = detail,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.error,
        modifier = Modifier.padding(top = 8.dp),
    )
}
