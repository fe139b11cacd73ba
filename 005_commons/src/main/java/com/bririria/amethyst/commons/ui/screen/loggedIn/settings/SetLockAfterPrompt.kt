/*
 * Enables the lock for the given scope only after the credential prompt returns success; any other
 * result leaves enableLock uncalled.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.settings

import com.bririria.amethyst.commons.privacylock.LockScope
import com.bririria.amethyst.commons.ui.privacylock.CredentialPrompter
import com.bririria.amethyst.commons.ui.privacylock.PromptResult

internal suspend fun setLockAfterPrompt(
    prompter: CredentialPrompter,
    enableLock: (LockScope) -> Unit,
    lockScope: LockScope,
) {
    if (prompter.prompt() == PromptResult.Success) {
        enableLock(lockScope)
    }
}
