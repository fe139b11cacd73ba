/*
 * Shows a signing operation's state as a Snackbar that slides up from below. The caller passes a
 * SigningOpState; a keyed effect decides, after a delay, whether a pending state is shown, while
 * errors and progress show at once. Inside the animated container, a `when` on the state picks the
 * message and colours: a ticking wait time, a step count, or an error text.
 */
package com.bririria.amethyst.commons.ui.signing

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

@Composable
fun SigningStatusBar(
    opState: SigningOpState,
    modifier: Modifier = Modifier,
) {
    var showPending by remember { mutableStateOf(false) }

    // Keyed on opState, so a new state cancels a running delay: a Pending state replaced after 300
    // ms never sets showPending and the bar never appears.
    LaunchedEffect(opState) {
        // The pending bar only appears once the operation has been pending for half a second.
        if (opState is SigningOpState.Pending) {
            delay(500)
            showPending = true
        } else {
            showPending = false
        }
    }

    // Errors and progress skip the delay and show at once.
    val isVisible = showPending || opState is SigningOpState.Error || opState is SigningOpState.Progress

    // Each offset lambda returns the content's full height, so the bar enters and leaves from just
    // below its own position.
    AnimatedVisibility(
        visible = isVisible,
        modifier = modifier,
        enter = slideInVertically { it },
        exit = slideOutVertically { it },
    ) {
        when (opState) {
            is SigningOpState.Pending -> {
                // This counter is created only once the Pending branch is composed, after the 500
                // ms delay, so it counts from when the bar appears: a request pending for 2.5 s
                // reads "(2s)".
                var elapsed by remember { mutableLongStateOf(0L) }
                // Keyed on Unit, so the ticker runs until the Pending branch leaves composition,
                // which also cancels the loop.
                LaunchedEffect(Unit) {
                    while (true) {
                        delay(1000)
                        elapsed++
                    }
                }
                Snackbar(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    shape = RoundedCornerShape(8.dp),
                    containerColor = MaterialTheme.colorScheme.inverseSurface,
                    contentColor = MaterialTheme.colorScheme.inverseOnSurface,
                ) {
                    Text(
                        text = "Waiting for signer approval... (${elapsed}s)",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }

            is SigningOpState.Progress -> {
                Snackbar(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    shape = RoundedCornerShape(8.dp),
                    containerColor = MaterialTheme.colorScheme.inverseSurface,
                    contentColor = MaterialTheme.colorScheme.inverseOnSurface,
                ) {
                    // A null label falls back to "Signing", so current 2 and total 5 read "Signing
                    // (2 of 5)".
                    val label = opState.label ?: "Signing"
                    Text(
                        text = "$label (${opState.current} of ${opState.total})",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }

            is SigningOpState.Error -> {
                // Error states use the error container colours, setting them apart from the
                // inverse-surface colours of the other two bars.
                Snackbar(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    shape = RoundedCornerShape(8.dp),
                    containerColor = MaterialTheme.colorScheme.errorContainer,
                    contentColor = MaterialTheme.colorScheme.onErrorContainer,
                ) {
                    Text(
                        text = opState.message,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }

            is SigningOpState.Idle -> {}
        }
    }
}
