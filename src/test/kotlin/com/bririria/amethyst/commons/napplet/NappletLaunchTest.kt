/*
 * Checks that a signed napplet manifest becomes a launch only when its aggregate hash matches its
 * path tags, every required capability name is known, its signature still covers its tags, and its
 * author is the one expected. The helper signs a kind 35129 event with a fixed `d` tag, one index
 * path tag and an `x` tag, then round-trips it through JSON so it is read back as a
 * NappletManifest.
 */
package com.bririria.amethyst.commons.napplet

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.quartz.nip5aStaticWebsites.aggregateHash
import com.bririria.quartz.nip5aStaticWebsites.tags.PathTag
import com.bririria.quartz.nip5dNapplets.NappletManifest
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class NappletLaunchTest {
    /**
     * A new key per test instance, so expected coordinates are built from `signer.pubKey` rather
     * than a fixed value.
     */
    private val signer = NostrSignerInternal(KeyPair())
    private val index = PathTag("/index.html", "55".repeat(32))

    /**
     * `x` defaults to the matching aggregate hash of the single index tag, so a caller passes `x`
     * only to make it disagree; extra tags go after the fixed ones.
     */
    private fun manifest(vararg extra: Array<String>, x: String = aggregateHash(listOf(index))): NappletManifest =
        runBlocking { signer.sign<Event>(1, 35129, arrayOf(arrayOf("d", "pad"), index.toTagArray(), arrayOf("x", x, "aggregate"), *extra), "") }
            .let { Event.fromJson(it.toJson()) as NappletManifest }

    @Test
    fun aManifestLaunchesOnlyWithItsArtifactHashAndDomainsTheHostServes() {
        val launch = NappletLaunch.fromManifest(manifest(arrayOf("requires", "relay"), arrayOf("requires", "intent"), arrayOf("optional", "fs"), arrayOf("server", "https://b.example"))).getOrThrow()
        // Only RELAY and FS appear in `declared`, although "intent" is still kept in `requires`
        // below.
        assertEquals(setOf(NappletCapability.RELAY, NappletCapability.FS), launch.declared)
        assertEquals(listOf("relay", "intent", "fs"), launch.requires)
        // The storage coordinate joins kind, author, `d` tag and aggregate hash with colons.
        assertEquals("35129:${signer.pubKey}:pad:${aggregateHash(listOf(index))}", launch.identity.storageCoordinate)
        assertEquals(HostProfile.NAPPLET, launch.profile)

        // A wrong `x` fails even though the path tags themselves are unchanged.
        assertTrue(NappletLaunch.fromManifest(manifest(x = "66".repeat(32))).isFailure, "x does not match the path")
        // One unknown requirement name is enough to fail the whole launch.
        assertTrue(NappletLaunch.fromManifest(manifest(arrayOf("requires", "teleport"))).isFailure)
        val forged = manifest() as Event
        // Only the `d` tag is changed after signing, while the old id and signature are kept, and
        // the launch must be refused.
        val tampered = Event.fromJson(forged.toJson().replace("\"pad\"", "\"other\"")) as NappletManifest
        assertTrue(NappletLaunch.fromManifest(tampered).isFailure)
        // The manifest is valid, but the caller expects a different author, so the launch fails.
        assertTrue(NappletLaunch.fromManifest(manifest(), authorPubKey = "c".repeat(64)).isFailure)
    }
}
