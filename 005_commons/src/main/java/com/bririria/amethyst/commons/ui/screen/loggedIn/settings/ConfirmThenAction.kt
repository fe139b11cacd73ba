/*
 * Runs the caller's action only when the credential prompter returns success; any other result
 * skips it.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.settings

import com.bririria.amethyst.commons.ui.privacylock.CredentialPrompter
import com.bririria.amethyst.commons.ui.privacylock.PromptResult

internal suspend fun confirmThenAction(
    prompter: CredentialPrompter,
    action: () -> Unit,
) {
    if (prompter.prompt() == PromptResult.Success) action()
}
