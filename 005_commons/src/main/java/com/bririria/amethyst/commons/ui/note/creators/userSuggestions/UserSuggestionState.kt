package com.bririria.amethyst.commons.ui.note.creators.userSuggestions

import androidx.compose.foundation.text.input.TextFieldState
import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.model.User
import com.bririria.quartz.nip19Bech32.Nip19Parser
import com.bririria.quartz.nip19Bech32.entities.NProfile
import com.bririria.quartz.nip19Bech32.entities.NPub
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * People to suggest for the word being typed: an `npub`/`nprofile`/hex key names that user; a
 * `name@domain` address is looked up over NIP-05 with the client [nip05Client] gives for its URL;
 * any other word matches the names of the users in the account's cache.
 */
class UserSuggestionState(
    private val account: Account,
    private val nip05Client: (String) -> OkHttpClient,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var lookup: Job? = null
    private val mutableResults = MutableStateFlow<List<User>>(emptyList())
    val results: StateFlow<List<User>> = mutableResults

    fun processCurrentWord(word: String) {
        val query = word.trim().removePrefix("@").removePrefix("nostr:")
        lookup?.cancel()
        if (query.isEmpty()) return reset()
        keyOf(query)?.let {
            mutableResults.value = listOf(account.cache.getOrCreateUser(it))
            return
        }
        val lower = query.lowercase()
        mutableResults.value =
            account.cache.users.filter { _, user ->
                user.toBestDisplayName().lowercase().contains(lower) || user.nip05()?.lowercase()?.contains(lower) == true
            }.take(20)
        if (Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(query)) lookup = scope.launch { nip05(query)?.let { mutableResults.value = listOf(account.cache.getOrCreateUser(it)) + mutableResults.value.filter { u -> u.pubkeyHex != it } } }
    }

    private fun keyOf(query: String): String? {
        if (Regex("[0-9a-f]{64}").matches(query)) return query
        return when (val entity = runCatching { Nip19Parser.uriToRoute(query)?.entity }.getOrNull()) {
            is NPub -> entity.hex
            is NProfile -> entity.hex
            else -> null
        }
    }

    private fun nip05(address: String): String? {
        val name = address.substringBefore('@')
        val domain = address.substringAfter('@')
        val url = "https://$domain/.well-known/nostr.json?name=$name"
        return runCatching {
            nip05Client(url).newCall(Request.Builder().url(url).build()).execute().use { response ->
                Json.parseToJsonElement(response.body.string()).jsonObject["names"]?.jsonObject?.get(name)?.jsonPrimitive?.content
            }
        }.getOrNull()
    }

    fun reset() {
        lookup?.cancel()
        mutableResults.value = emptyList()
    }

    /** Replaces [word], which ends at the cursor of [state], with `nostr:npub… `. */
    fun replaceCurrentWord(
        state: TextFieldState,
        word: String,
        user: User,
    ) {
        val end = state.selection.start
        state.edit { replace((end - word.length).coerceAtLeast(0), end, "nostr:${user.pubkeyNpub()} ") }
    }
}
