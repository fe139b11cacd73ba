package com.bririria.amethyst.commons.ui.privacylock

/**
 * Prompts the platform's device-auth UI and reports the outcome.
 */
interface DeviceAuthenticator {
    /**
     * Shows the prompt titled [title] and completes via [onApproved] or
     * [onError], which carries a short code and a message.
     */
    fun authenticate(
        title: String,
        onApproved: () -> Unit,
        onError: (code: String, message: String) -> Unit,
    )
}
