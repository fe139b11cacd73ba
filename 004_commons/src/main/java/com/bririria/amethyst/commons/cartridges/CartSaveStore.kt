package com.bririria.amethyst.commons.cartridges

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import com.bririria.kiko.player.KikoSaveStore
import java.io.IOException
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first

/**
 * Persists each cartridge's save words in a DataStore. Each cartridge gets its own pref keys
 * (`cart_<hash>_<id>`), so saves of different cartridges never mix.
 *
 * The store is bounded ([MAX_STORED_SAVES]): once the cap is reached, saves under new keys are
 * dropped while existing keys are still updated.
 *
 * Callers persist through [forCart], which binds the store to one cartridge.
 */
class CartSaveStore(
    private val store: DataStore<Preferences>,
) {
    /** The [KikoSaveStore] bound to one cartridge; without a cartridge hash it loads nothing and
     *  saves nothing. */
    fun forCart(cartHash: () -> String?): KikoSaveStore =
        object : KikoSaveStore {
            // cartHash is read on every call, so the bound store follows whichever cartridge is
            // current at load or save time.
            override suspend fun loadAll(): Map<String, IntArray> = cartHash()?.let { this@CartSaveStore.loadAll(it) } ?: emptyMap()

            override suspend fun save(saves: Map<String, IntArray>) {
                cartHash()?.let { this@CartSaveStore.save(it, saves) }
            }
        }

    suspend fun loadAll(cart: String): Map<String, IntArray> {
        val prefix = prefixOf(cart)
        // A read IOException loads as empty preferences, so no saves are returned; any other error
        // propagates.
        val prefs = store.data.catch { if (it is IOException) emit(emptyPreferences()) else throw it }.first()
        val saves = HashMap<String, IntArray>()
        for ((key, value) in prefs.asMap()) {
            if (key.name.startsWith(prefix) && value is String) {
                // Values of the wrong length or with non-hex words are skipped, and the id is the
                // key with the cartridge prefix removed.
                decode(value)?.let { saves[key.name.removePrefix(prefix)] = it }
            }
        }
        return saves
    }

    suspend fun save(
        cart: String,
        saves: Map<String, IntArray>,
    ) {
        val prefix = prefixOf(cart)
        store.edit { prefs ->
            var stored = prefs.asMap().keys.count { it.name.startsWith(CART_KEY_PREFIX) }
            for ((id, values) in saves) {
                val key = stringPreferencesKey(prefix + id)
                if (key in prefs) {
                    prefs[key] = encode(values)
                } else if (stored < MAX_STORED_SAVES) {
                    prefs[key] = encode(values)
                    stored++
                }
                // else: past the cap, the new save is dropped.
            }
        }
    }

    companion object {
        private const val CART_KEY_PREFIX = "cart_"
        const val MAX_STORED_SAVES = 1024

        /**
         * The hash is lowercased, so hashes differing only in case share saves.
         */
        private fun prefixOf(cart: String): String = "$CART_KEY_PREFIX${cart.lowercase()}_"

        /** [VALUES] words, each as 8 zero-padded hex chars of its unsigned value. */
        const val VALUES = 64

        /**
         * Each word becomes 8 hex chars, e.g. 255 → "000000ff" and -1 → "ffffffff".
         */
        internal fun encode(values: IntArray): String = values.joinToString("") { it.toUInt().toString(radix = 16).padStart(8, '0') }

        internal fun decode(text: String): IntArray? {
            if (text.length != VALUES * 8) return null
            // Going through UInt restores negatives: "ffffffff" decodes to -1.
            return IntArray(VALUES) { i -> text.substring(i * 8, i * 8 + 8).toUIntOrNull(radix = 16)?.toInt() ?: return null }
        }
    }
}
