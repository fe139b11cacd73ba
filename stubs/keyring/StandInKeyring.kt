// Stands in for the OS keyring (the Secret Service over D-Bus on Linux), which this machine does not
// run: secrets are kept in memory, or in a plain file when one is named, and the keyring can be made
// unreachable to try the program's fallback. Chosen by the AMETHYST_KEYRING setting (see the README).
package com.bririria.stubs.keyring

import com.bririria.amethyst.commons.keystorage.KeyringUnreachableException
import com.bririria.amethyst.commons.keystorage.OsKeyring
import java.io.File
import java.util.Properties

class StandInKeyring(
    private val file: File? = null,
    @Volatile var reachable: Boolean = true,
) : OsKeyring {
    /**
     * The file is read only once, at construction, so another process's writes are not seen,
     * unlike the Secret Service, which every client reads live over D-Bus.
     */
    private val secrets = Properties().also { props -> file?.takeIf { it.exists() }?.inputStream()?.use { props.load(it) } }

    override fun check() {
        if (!reachable) throw KeyringUnreachableException("org.freedesktop.secrets: the Secret Service did not answer")
    }

    override fun read(account: String): String? {
        check()
        return secrets.getProperty(account)
    }

    override fun write(
        account: String,
        secret: String,
    ) {
        check()
        secrets.setProperty(account, secret)
        store()
    }

    override fun delete(account: String) {
        check()
        secrets.remove(account)
        store()
    }

    private fun store() {
        file?.let { f -> f.parentFile?.mkdirs(); f.outputStream().use { secrets.store(it, null) } }
    }

    companion object {
        /**
         * The keyring the AMETHYST_KEYRING [setting] names: unset or blank for none (keys go to the
         * password file), `memory`, `unreachable`, or a file path.
         */
        fun fromSetting(setting: String?): OsKeyring? =
            when {
                setting.isNullOrBlank() -> null
                setting == "memory" -> StandInKeyring()
                setting == "unreachable" -> StandInKeyring(reachable = false)
                else -> StandInKeyring(File(setting))
            }
    }
}
