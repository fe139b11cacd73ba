/*
 * The secret store that KeyStorageController calls. check probes whether it answers, and read,
 * write and delete handle one secret per account name. The controller uses the public key hex as
 * that name.
 */
package com.bririria.amethyst.commons.keystorage

/** The OS keyring (the Secret Service on Linux): secrets stored under an account name. */
interface OsKeyring {
    /** Throws [KeyringUnreachableException] when the keyring can't be reached. */
    fun check()

    fun read(account: String): String?

    fun write(
        account: String,
        secret: String,
    )

    fun delete(account: String)
}

/** The keyring is there but did not answer. */
class KeyringUnreachableException(
    message: String,
) : Exception(message)
