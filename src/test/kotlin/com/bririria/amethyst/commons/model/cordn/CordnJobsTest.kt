/*
 * Runs Cordn group jobs end to end between accounts, each with its own runtime and temporary
 * directory, over one local relay and a local coordinator. The rig starts these, gives the test
 * block a factory for runtimes and tears everything down afterwards. Every test calls session on a
 * runtime before using that coordinator. Delivery between runtimes is asynchronous, so assertions
 * about another account wait through until, which polls with no limit and relies on the rig's
 * overall timeout. The tests cover invites and chat annotations, join requests by link, key
 * packages, passphrase archives and moving groups by a handoff code.
 */
package com.bririria.amethyst.commons.model.cordn

import com.bririria.amethyst.commons.cordn.CordnMigration
import com.bririria.amethyst.commons.cordn.OkHttpCordnBlossomHttp
import com.bririria.cordn.client.CoordinatorConfig
import com.bririria.cordn.client.CordnLinkInspection
import com.bririria.cordn.client.CordnTipBlobStore
import com.bririria.quartz.cordn.spec01GroupMetadata.CordnGroupMetadata
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.relay.client.NostrClient
import com.bririria.quartz.nip01Core.relay.normalizer.RelayUrlNormalizer
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.stubs.blossom.LocalBlossom
import com.bririria.stubs.cordn.LocalCordnCoordinator
import com.bririria.stubs.relay.LocalRelay
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.Path.Companion.toOkioPath
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

/** The Cordn jobs between accounts, each on its own runtime and files, through a relay and the coordinator stand-in. */
class CordnJobsTest {
    /**
     * Shared by one test's runtimes: they all reach the same coordinator through the same client
     * and launch work in the same scope.
     */
    private class Rig(
        val coordinator: CoordinatorConfig,
        val client: NostrClient,
        val scope: CoroutineScope,
    ) {
        fun runtime(key: KeyPair = KeyPair()): Pair<CordnRuntime, NostrSignerInternal> {
            val signer = NostrSignerInternal(key)
            // A fresh directory per call keeps runtimes from sharing stored state, and passing the
            // same key yields a second runtime for one account, as the handoff test does.
            return newCordnRuntime(signer.pubKey, Files.createTempDirectory("cordn").toFile().toOkioPath(), client, signer, scope) to signer
        }
    }

    private fun rig(block: suspend Rig.() -> Unit) {
        // Points the home property at a new temporary directory, so each run starts from an empty
        // home.
        System.setProperty("amethyst.home", Files.createTempDirectory("cordn-home").toString())
        val relay = LocalRelay(log = {}).startAndWait()
        val url = RelayUrlNormalizer.normalizeOrNull("ws://127.0.0.1:${relay.boundPort}")!!
        val client = NostrClient().also { it.connect(setOf(url)) }
        val coordinator = LocalCordnCoordinator(client, url, log = {}).start()
        // SupervisorJob keeps one failing child from cancelling the other work, and the scope is
        // cancelled in finally.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        try {
            // The 90 second limit bounds the whole block, including every until loop.
            runBlocking { withTimeout(90_000) { Rig(CoordinatorConfig(coordinator.pubKey, listOf(url), "Local"), client, scope).block() } }
        } finally {
            scope.cancel()
            client.close()
            relay.stop(1000)
        }
    }

    private suspend fun until(check: suspend () -> Boolean) {
        // Checks every 200 ms and has no timeout of its own.
        while (!check()) delay(200)
    }

    /**
     * Null when the runtime does not list the group, which is how removal shows up for the removed
     * member.
     */
    private suspend fun CordnRuntime.room(gid: String) = groups.all.value.firstOrNull { it.gid == gid }

    @Test
    fun aMakesAGroupWithBAndTheyChat() =
        rig {
            val (a, _) = runtime()
            val (b, bSigner) = runtime()
            a.session(coordinator)
            b.session(coordinator)
            // Waits until b's key package is visible at the coordinator, so the invite has one to
            // use.
            until { b.keyPackages(coordinator.pubKey).isNotEmpty() }
            val created = a.createGroupAndInvite(coordinator, CordnGroupMetadata("Team", admins = listOf(a.accountPubKey)), listOf(bSigner.pubKey))
            // An empty failed map means every invitee, here only b, was invited.
            assertEquals(emptyMap(), created.failed)

            val aManager = a.sessionOrNull(coordinator.pubKey)!!.manager
            val hello = aManager.post(created.gid, visibleBody = "hello")
            until { b.room(created.gid)?.rows()?.any { it.envelope.body == "hello" } == true }
            val bManager = b.sessionOrNull(coordinator.pubKey)!!.manager
            bManager.post(created.gid, visibleBody = "hi back", target = hello.target())
            // The final assertion reads this thumbs-up as b's reaction on hello rather than as a
            // new row.
            bManager.post(created.gid, "👍", null, hello.target())
            aManager.post(created.gid, pinTarget = hello.target(), pinOp = com.bririria.quartz.cordn.spec02Envelopes.CordnMessageReferences.PinOp.ADD)
            aManager.post(created.gid, visibleBody = "hello, all", replaceTarget = hello.target())
            until {
                val annotations = b.room(created.gid)?.annotations?.value
                annotations != null && annotations.isPinned(hello.envelope.id) && annotations.contentOf(hello.envelope.id) == "hello, all"
            }
            // a waits for its first row to carry a reply reference to hello.
            until { a.room(created.gid)?.rows()?.firstOrNull()?.envelope?.refs?.reply?.id == hello.envelope.id }
            assertEquals(mapOf("👍" to setOf(bSigner.pubKey)), a.room(created.gid)!!.annotations.value.reactionsOf(hello.envelope.id))
        }

    @Test
    fun cAsksToJoinByLinkAIsTheOneWhoAcceptsThenRemovesC() =
        rig {
            val (a, _) = runtime()
            val (c, cSigner) = runtime()
            a.session(coordinator)
            val gid = a.createGroupAndInvite(coordinator, CordnGroupMetadata("Open", admins = listOf(a.accountPubKey)), emptyList()).gid
            val link = CordnLinkInspection.of(CordnLinkInspection.linkFor(gid, coordinator)) as CordnLinkInspection.Valid
            c.requestToJoin(link.coordinator!!, link.ref.gid)
            val request = a.joinRequests(coordinator.pubKey, gid).single()
            assertEquals(cSigner.pubKey, request.pubKey)
            // c cannot accept its own request, so the call must throw.
            assertFailsWith<Exception> { c.acceptJoinRequest(coordinator.pubKey, request) }
            a.acceptJoinRequest(coordinator.pubKey, request)
            until { c.room(gid) != null }
            a.removeMember(coordinator.pubKey, gid, cSigner.pubKey)
            until { c.room(gid) == null }
            // After the removal, a is the only member left.
            assertEquals(listOf(a.accountPubKey), a.room(gid)!!.state.value.members)
        }

    @Test
    fun bPublishesAndWithdrawsKeyPackages() =
        rig {
            val (b, _) = runtime()
            b.session(coordinator)
            // Passing true asks for a last-resort key package, which row.lastResort confirms
            // below.
            val published = b.publishKeyPackage(coordinator.pubKey, true)
            val row = b.keyPackages(coordinator.pubKey).single { it.keyPackageRef == published.keyPackageRef }
            assertTrue(row.lastResort && row.openableHere)
            b.withdrawKeyPackages(coordinator.pubKey, listOf(published.keyPackageRef))
            assertTrue(b.keyPackages(coordinator.pubKey).none { it.keyPackageRef == published.keyPackageRef })
        }

    @Test
    fun aBacksUpAndRestoresAndAWrongPassphraseFails() =
        rig {
            val (a, _) = runtime()
            a.session(coordinator)
            val gid = a.createGroupAndInvite(coordinator, CordnGroupMetadata("Kept"), emptyList()).gid
            a.sessionOrNull(coordinator.pubKey)!!.manager.post(gid, visibleBody = "remember me")
            val archive = a.exportArchive("correct horse")
            a.forget(coordinator.pubKey)
            // A wrong passphrase must throw before the right one restores the posted row.
            assertFailsWith<Exception> { a.importArchive(archive, "wrong horse") }
            a.importArchive(archive, "correct horse")
            until { a.room(gid)?.rows()?.any { it.envelope.body == "remember me" } == true }
        }

    @Test
    fun aMovesItsGroupsToASecondHomeByCode() =
        rig {
            val blossom = LocalBlossom(log = {}).start()
            try {
                val key = KeyPair()
                val (a, signer) = runtime(key)
                a.session(coordinator)
                val gid = a.createGroupAndInvite(coordinator, CordnGroupMetadata("Moving"), emptyList()).gid
                val store = CordnTipBlobStore(listOf("http://127.0.0.1:${blossom.boundPort}"), OkHttpCordnBlossomHttp())
                // Both migrations share the client and the blob store, and the encoded code is the
                // only thing passed to the second runtime.
                val code = a.handOff(CordnMigration(client, signer, store), setOf(coordinator.relays.single())).encode()
                // Producing the code does not yet mark a as handed off; the test waits for that
                // below, together with the group appearing on the second runtime.
                assertTrue(!a.handoff.handedOff.value)

                // Uses the same key as a, so the second runtime belongs to the same account.
                val (second, secondSigner) = runtime(key)
                val parsed = com.bririria.quartz.cordn.appMultiDevice.CordnHandoffCode.decodeOrNull(code)!!
                second.adoptMigration(CordnMigration(client, secondSigner, store).fetch(parsed))
                until { second.room(gid) != null && a.handoff.handedOff.value }
                assertEquals(listOf(coordinator.pubKey), second.coordinators.value.map { it.pubKey })
            } finally {
                blossom.stop()
            }
        }
}
