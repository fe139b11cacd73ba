package com.bririria.amethyst.commons.keystorage

/** Where the program keeps the users' private keys, as the key storage screens show it. */
sealed interface KeyStorageStatus {
    /** Keys are kept in the OS keyring. */
    data object Keyring : KeyStorageStatus

    /** The OS keyring is there but could not be reached ([detail] says why); keys fall back to the password file. */
    data class KeyringUnreachable(
        val detail: String,
    ) : KeyStorageStatus

    /** Keys are kept in a password-protected file: [hasPassword] once it is made, [unlocked] once its password was given. */
    data class PasswordFile(
        val hasPassword: Boolean,
        val unlocked: Boolean,
    ) : KeyStorageStatus

    /** There is no keyring and no key file: keys are not kept between runs. */
    data object NotKept : KeyStorageStatus
}
