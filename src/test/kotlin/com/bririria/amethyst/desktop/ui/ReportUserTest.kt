/*
 * Checks that reporting a user from a login holding only a public key shows a failure on the
 * snackbar and publishes no mute list. An AccountSessionManager is built by hand from a plain
 * NostrClient, preferences in a temporary folder and one relay URL, and reportAndMuteUser runs on
 * the test's own scope. The test polls for the snackbar and dismisses it so the launched job can
 * end. It then asks the relay for mute lists by the read-only key. The finally block cancels the
 * scope before closing the client and stopping the relay.
 */
package com.bririria.amethyst.desktop.ui

import androidx.compose.material3.SnackbarHostState
import com.bririria.amethyst.commons.account.AccountSessionManager
import com.bririria.amethyst.commons.account.LocalPreferences
import com.bririria.amethyst.commons.model.preferences.AppPreferenceStores
import com.bririria.amethyst.commons.model.preferences.SecretEncryption
import com.bririria.quartz.nip01Core.core.toHexKey
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.relay.client.NostrClient
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.relay.normalizer.RelayUrlNormalizer
import com.bririria.quartz.nip19Bech32.entities.NPub
import com.bririria.quartz.nip51Lists.muteList.MuteListEvent
import com.bririria.quartz.nip56Reports.ReportType
import com.bririria.stubs.relay.LocalRelay
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ReportUserTest {
    @Test
    fun aReadOnlyLoginShowsTheReportFailureAndMutesNobody() {
        val relay = LocalRelay(log = {}).startAndWait()
        // normalizeOrNull yields null for a URL it rejects, so the !! stops the test right here
        // instead of later.
        val relayUrl = RelayUrlNormalizer.normalizeOrNull("ws://127.0.0.1:${relay.boundPort}")!!
        val client = NostrClient()
        // SupervisorJob keeps one failing child from cancelling the others; the whole scope is
        // cancelled in finally.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val folder = Files.createTempDirectory("report").toFile()
        val target = KeyPair().pubKey.toHexKey()
        try {
            // Both the account store and the secret key file live in the temporary folder, so
            // nothing outlives the test.
            val prefs = LocalPreferences(AppPreferenceStores(folder).getDataStore("accounts"), SecretEncryption(folder.resolve("secret.key")))
            val manager = AccountSessionManager(client, prefs, scope, setOf(relayUrl))
            // A login without a private key cannot sign: the failure is shown and nothing is muted
            // (the signing path is the note card's, covered by ReportAndMuteTest).
            val readOnly = runBlocking { manager.login(NPub.create(KeyPair().pubKey.toHexKey())) }
            val snackbar = SnackbarHostState()
            // Launched rather than awaited, because showing a snackbar suspends until it is
            // dismissed, which only this test does.
            val job = scope.launch { reportAndMuteUser(readOnly, target, ReportType.SPAM, "", snackbar) }
            // Polls every 20 ms; withTimeout throws after 10 seconds if no snackbar appeared.
            runBlocking { withTimeout(10_000) { while (snackbar.currentSnackbarData == null) delay(20) } }
            assertTrue(snackbar.currentSnackbarData!!.visuals.message.startsWith("Report failed"))
            // Dismissing resumes the suspended snackbar call, so the job can complete and join
            // below returns.
            snackbar.currentSnackbarData!!.dismiss()
            runBlocking { job.join() }
            val readOnlyMutes = Filter(authors = listOf(readOnly.pubKey), kinds = listOf(MuteListEvent.KIND))
            // Zero mute-list events from the read-only key means nothing was muted.
            assertEquals(0, relay.query(listOf(readOnlyMutes)).size)
        } finally {
            scope.cancel()
            client.close()
            relay.stop(1000)
        }
    }
}
