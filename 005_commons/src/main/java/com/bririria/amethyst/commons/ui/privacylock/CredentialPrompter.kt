package com.bririria.amethyst.commons.ui.privacylock

/**
 * Cross-platform authentication surface over the secret held by
 * [com.bririria.amethyst.commons.privacylock.PrivacyLockSettings].
 */
interface CredentialPrompter {
    /** Whether the prompter can currently authenticate. */
    val available: Boolean

    /** Whether [verifyPassword]/[changePassword] are implemented by this prompter. */
    val usesPassword: Boolean get() = false

    /** Prompts the user and completes when authentication is resolved. */
    suspend fun prompt(): PromptResult

    /**
     * Verifies a raw password against the stored hash. The default is
     * [PromptResult.Unavailable].
     */
    suspend fun verifyPassword(password: CharArray): PromptResult = PromptResult.Unavailable

    /**
     * Replaces the stored password: when one is set, [current] is verified first;
     * a non-null [new] stores its hash, null removes the password. The default is
     * [PromptResult.Unavailable].
     */
    suspend fun changePassword(
        current: CharArray?,
        new: CharArray?,
    ): PromptResult = PromptResult.Unavailable
}
