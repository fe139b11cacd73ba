/*
 * End-to-end test of reportAndMuteAuthor against a local relay. It logs in a fresh account through
 * AccountSessionManager, with preferences kept in a temporary folder and the relay as its only
 * relay. Then it caches a note from another key and runs the action. The test polls the relay for
 * two events by the account: a kind 1984 report tagging the note, and a kind 10000 mute list
 * tagging the author. Last, it waits until spamCheck reports the note as HiddenByMe. The scope,
 * the client and the relay are torn down in finally, whatever the outcome.
 */
package com.bririria.amethyst.commons.ui.note

import com.bririria.amethyst.commons.account.AccountSessionManager
import com.bririria.amethyst.commons.account.LocalPreferences
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.amethyst.commons.model.preferences.AppPreferenceStores
import com.bririria.amethyst.commons.model.preferences.SecretEncryption
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.toHexKey
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.relay.client.NostrClient
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.relay.normalizer.RelayUrlNormalizer
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.quartz.nip19Bech32.entities.NSec
import com.bririria.stubs.relay.LocalRelay
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.nio.file.Files
import kotlin.test.Test

class ReportAndMuteTest {
    @Test
    fun reportAndMutePublishesAReportAndPutsTheAuthorOnTheMuteList() {
        val relay = LocalRelay(log = {}).startAndWait()
        val relayUrl = RelayUrlNormalizer.normalizeOrNull("ws://127.0.0.1:${relay.boundPort}")!!
        val client = NostrClient()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val folder = Files.createTempDirectory("report").toFile()
        try {
            // Account preferences and the secret-key file live in the temporary folder, so nothing
            // from other runs is read.
            val prefs = LocalPreferences(AppPreferenceStores(folder).getDataStore("accounts"), SecretEncryption(folder.resolve("secret.key")))
            val manager = AccountSessionManager(client, prefs, scope, setOf(relayUrl))
            // The login uses an nsec built from a fresh private key, so the account starts with
            // empty lists.
            val account = runBlocking { manager.login(NSec.create(KeyPair().privKey!!.toHexKey())) }
            val viewModel = AccountViewModel(account)

            val spammer = NostrSignerInternal(KeyPair())
            val spam = Event.fromJson(spammer.signSync<Event>(1_700_000_000, 1, arrayOf(), "buy now").toJson())
            LocalCache.justConsume(spam, null, true)
            val note = LocalCache.getNoteIfExists(spam.id)!!

            runBlocking {
                // join() waits for the action's job to finish. The relay is still polled
                // afterwards, since the events may arrive there later.
                reportAndMuteAuthor(viewModel, note).join()
                withTimeout(10_000) {
                    // Matches the report by kind, author and the note's id in an e tag.
                    while (relay.query(listOf(Filter(kinds = listOf(1984), authors = listOf(account.pubKey), tags = mapOf("e" to listOf(spam.id))))).isEmpty()) delay(50)
                    // Matches the mute list by kind, author and the spammer's pubkey in a p tag.
                    while (relay.query(listOf(Filter(kinds = listOf(10000), authors = listOf(account.pubKey), tags = mapOf("p" to listOf(spammer.pubKey))))).isEmpty()) delay(50)
                }
            }
            // The account's own mute state is polled separately, because spamCheck reads local
            // state rather than the relay.
            runBlocking { withTimeout(10_000) { while (spamCheck(note, account) != NoteVisibility.HiddenByMe) delay(50) } }
        } finally {
            // The coroutine scope is cancelled first, then the client is closed, and the relay is
            // stopped last.
            scope.cancel()
            client.close()
            relay.stop(1000)
        }
    }
}
