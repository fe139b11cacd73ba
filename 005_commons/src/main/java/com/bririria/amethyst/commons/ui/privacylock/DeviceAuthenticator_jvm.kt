/*
 * Gives composables a device authenticator for this target, returning one shared object on every
 * call; onApproved runs before authenticate returns and onError is never invoked.
 */
package com.bririria.amethyst.commons.ui.privacylock

import androidx.compose.runtime.Composable

// No OS device authentication on this target: every request is approved immediately.
private val ApproveAtOnce =
    object : DeviceAuthenticator {
        override fun authenticate(
            title: String,
            onApproved: () -> Unit,
            onError: (String, String) -> Unit,
        ) = onApproved()
    }

@Composable
fun rememberDeviceAuthenticator(): DeviceAuthenticator = ApproveAtOnce
