/*
 * Keeps every field of the login form in remembered local state and hands each choice to the
 * AccountSessionManager. The key field feeds one of three login calls, chosen by the shape of what
 * was typed. The Nostr Connect button waits for a signer and shows the address that the session
 * manager reports through a callback. The new-key button creates an account under the typed name.
 * The remember switch reaches every path as transientAccount = !rememberKey. Failures of the key
 * path and the Nostr Connect path end up as the key field's error text.
 */
package com.bririria.amethyst.commons.account.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.account.AccountSessionManager
import com.bririria.amethyst.commons.account.loginWithNostrConnect
import com.bririria.amethyst.commons.account.nip05SignerLogin
import com.bririria.amethyst.commons.account.remoteSignerLogin
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip05DnsIdentifiers.Nip05RemoteSigner
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.login_key_label
import com.bririria.amethyst.commons.resources.login_new_key
import com.bririria.amethyst.commons.resources.login_new_key_name
import com.bririria.amethyst.commons.resources.login_nostrconnect
import com.bririria.amethyst.commons.resources.login_nostrconnect_waiting
import com.bririria.amethyst.commons.resources.login_or
import com.bririria.amethyst.commons.resources.login_with_key
import com.bririria.amethyst.commons.ui.keystorage.KeyStorageLoginOptions
import com.bririria.amethyst.commons.ui.stringRes
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * The logged-off screen: log in by pasting a key (an nsec signs, an npub is read-only, a
 * `bunker://` address, or a `name@domain` NIP-05 address whose domain names one, logs in through
 * that NIP-46 remote signer), log in with a signer app that
 * answers the `nostrconnect://` address shown, or
 * create a new key under a name. The key storage's login options offer to remember the key (off
 * makes a login that is not kept for the next start) and tell where keys are kept.
 */
@Composable
fun LoginScreen(sessionManager: AccountSessionManager) {
    val scope = rememberCoroutineScope()
    // The typed values survive recomposition but are lost once the screen leaves the composition.
    var key by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    // It starts on, so by default a login is kept for the next start.
    var rememberKey by remember { mutableStateOf(true) }
    // A null value means there is no error; any text turns the key field red and is shown beneath
    // it.
    var error by remember { mutableStateOf<String?>(null) }
    // This is set through the Nostr Connect callback; while it is non-null the address is shown
    // and the button is disabled, so a second request cannot start alongside the first.
    var connectUri by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
    ) {
        Column(Modifier.widthIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Each edit clears the previous error, so a message always belongs to the last
            // attempt. The password transformation keeps a pasted secret key hidden on screen.
            OutlinedTextField(
                value = key,
                onValueChange = {
                    key = it
                    error = null
                },
                label = { Text(stringRes(Res.string.login_key_label)) },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                isError = error != null,
                supportingText = error?.let { { Text(it) } },
                modifier = Modifier.fillMaxWidth().testTag("login_key"),
            )
            // The switch only updates rememberKey; the value is read when a login button is
            // pressed, not when the switch is flipped.
            KeyStorageLoginOptions(rememberKey, { rememberKey = it })
            Button(
                onClick = {
                    scope.launch {
                        try {
                            if (key.trim().startsWith("bunker://")) {
                                // A NIP-46 remote signer signs for this login; this key pair only talks to it.
                                sessionManager.remoteSignerLogin(key.trim(), KeyPair(), transientAccount = !rememberKey)
                            } else if ('@' in key) {
                                // A NIP-05 address whose domain names a NIP-46 remote signer.
                                sessionManager.nip05SignerLogin(Nip05RemoteSigner.lookup(key.trim()), KeyPair(), transientAccount = !rememberKey)
                            } else {
                                // The key is passed exactly as it was typed, and login decides
                                // what kind of key it is.
                                sessionManager.login(key, transientAccount = !rememberKey)
                            }
                        } catch (e: CancellationException) {
                            // Cancellation is rethrown so the coroutine really stops; otherwise
                            // the generic handler below would show it as a login error.
                            throw e
                        } catch (e: Exception) {
                            // An exception with no message still shows something, because its
                            // toString includes the exception type.
                            error = e.message ?: e.toString()
                        }
                    }
                },
                enabled = key.isNotBlank(),
                modifier = Modifier.fillMaxWidth().testTag("login_button"),
            ) { Text(stringRes(Res.string.login_with_key)) }

            OutlinedButton(
                onClick = {
                    scope.launch {
                        try {
                            // The manager's default relay URLs are handed over as plain strings.
                            // The callback stores the nostrconnect address as soon as it is known,
                            // which shows it below and disables this button while the login waits.
                            sessionManager.loginWithNostrConnect(sessionManager.defaultRelays.map { it.url }, { connectUri = it }, transientAccount = !rememberKey)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            // Clearing the address hides the stale one and enables the button
                            // again, so the user can retry after a failure.
                            connectUri = null
                            error = e.message ?: e.toString()
                        }
                    }
                },
                enabled = connectUri == null,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringRes(Res.string.login_nostrconnect)) }
            // The address is shown only while a Nostr Connect login is pending, and
            // SelectionContainer lets the user copy it into a signer app.
            connectUri?.let { uri ->
                Text(stringRes(Res.string.login_nostrconnect_waiting), style = MaterialTheme.typography.bodyMedium)
                SelectionContainer { Text(uri, style = MaterialTheme.typography.bodySmall) }
            }

            Text(stringRes(Res.string.login_or), style = MaterialTheme.typography.labelLarge, modifier = Modifier.align(Alignment.CenterHorizontally))

            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text(stringRes(Res.string.login_new_key_name)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag("new_key_name"),
            )
            // This button has no enabled condition, so even a blank name is passed to newKey as
            // typed.
            OutlinedButton(
                onClick = { scope.launch { sessionManager.newKey(name, transientAccount = !rememberKey) } },
                modifier = Modifier.fillMaxWidth().testTag("new_key_button"),
            ) { Text(stringRes(Res.string.login_new_key)) }
        }
    }
}
