/*
 * Shows a card with the current key storage state and at most one action suited to that state. The
 * controller comes from the LocalKeyStorage composition local, and its status flow is collected
 * with lifecycle awareness, so the card recomposes whenever the status changes. A single error
 * flag switches the icon badge between error and primary container colours. Each button launches a
 * suspend call on the controller in a scope tied to this composition. When the keyring is
 * unreachable, its detail text appears below the main row.
 */
package com.bririria.amethyst.commons.ui.keystorage

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.keystorage.KeyStorageStatus
import com.bririria.amethyst.commons.model.navigation.Route
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.key_storage_status_action_retry
import com.bririria.amethyst.commons.resources.key_storage_status_action_save
import com.bririria.amethyst.commons.resources.key_storage_status_action_unlock
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.ui.theme.CardSurfaces

import kotlinx.coroutines.launch

@Composable
fun KeyStorageStatusCard(modifier: Modifier = Modifier) {
    // With no controller provided, the function returns before emitting anything, so not even the
    // empty surface is drawn.
    val controller = LocalKeyStorage.current ?: return
    val status by controller.status.collectAsStateWithLifecycle()
    // Coroutines launched from this scope are cancelled when the card leaves composition, which
    // also cancels any retry, unlock or save still running.
    val scope = rememberCoroutineScope()
    // The delegated status property cannot be smart cast, so it is copied into a local value; the
    // when branches below can then read members such as hasPassword directly.
    val current = status
    // Only KeyringUnreachable counts as an error; every other status, including a locked password
    // file, keeps the primary colours.
    val isError = current is KeyStorageStatus.KeyringUnreachable

    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = CardSurfaces.color,
        border = CardSurfaces.border,
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // This is a 40dp circular badge holding a 22dp icon, centred by contentAlignment.
                Box(
                    modifier =
                        Modifier
                            .size(40.dp)
                            .background(
                                color =
                                    if (isError) {
                                        MaterialTheme.colorScheme.errorContainer
                                    } else {
                                        MaterialTheme.colorScheme.primaryContainer
                                    },
                                shape = CircleShape,
                            ),
                    contentAlignment = Alignment.Center,
                ) {
                    // The icon has no content description because the text beside it already
                    // states the same status.
                    Icon(
                        symbol = keyStorageSymbol(current),
                        contentDescription = null,
                        modifier = Modifier.size(22.dp),
                        tint =
                            if (isError) {
                                MaterialTheme.colorScheme.onErrorContainer
                            } else {
                                MaterialTheme.colorScheme.onPrimaryContainer
                            },
                    )
                }
                Spacer(Modifier.width(12.dp))
                // The weight of 1f gives the text all width left in the row, which pushes any
                // action button to the trailing edge.
                Text(
                    text = keyStorageDescription(current),
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )

                // Per-state action.
                when (current) {
                    is KeyStorageStatus.KeyringUnreachable ->
                        FilledTonalButton(
                            onClick = { scope.launch { controller.retry(Route.AccountBackup) } },
                            contentPadding = ActionPadding,
                        ) { Text(stringRes(Res.string.key_storage_status_action_retry)) }
                    is KeyStorageStatus.PasswordFile ->
                        if (current.hasPassword && !current.unlocked) {
                            // The unlock button appears only for a password file that has a
                            // password and is still locked. For example, hasPassword true with
                            // unlocked false shows it, while unlocked true or hasPassword false
                            // shows no button.
                            FilledTonalButton(
                                onClick = { scope.launch { controller.unlock(Route.AccountBackup) } },
                                contentPadding = ActionPadding,
                            ) { Text(stringRes(Res.string.key_storage_status_action_unlock)) }
                        }
                    // NotKept is matched by equality rather than a type check. Its save call,
                    // unlike retry and unlock, takes no route.
                    KeyStorageStatus.NotKept ->
                        FilledTonalButton(
                            onClick = { scope.launch { controller.saveKeys() } },
                            contentPadding = ActionPadding,
                        ) { Text(stringRes(Res.string.key_storage_status_action_save)) }
                    else -> Unit
                }
            }

            // Surface the underlying reason when storage is unreachable.
            (status as? KeyStorageStatus.KeyringUnreachable)?.let {
                // The details are placed in the column rather than the row, so they span the full
                // card width under the icon, text and button.
                KeyStorageErrorDetails(it.detail)
            }
        }
    }
}

/**
 * All three action buttons share this padding, so they have the same size whichever one is shown.
 */
private val ActionPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)
