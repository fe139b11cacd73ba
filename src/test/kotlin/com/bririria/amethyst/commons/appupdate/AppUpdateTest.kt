/*
 * Tests NIP-82 update discovery and the desktop install helpers. Events are signed with a
 * throwaway key: asset events of kind 3063 carry platform, mime, hash, URL and size, and a kind
 * 30063 release links to them by id. AppUpdateManager, reading from a relay with a default
 * Nip82UpdateFinder, ignores these releases. A finder given the test key's publisher finds version
 * 9.1.0. Other tests cover asset choice per platform and package, tie-breaking between sources,
 * version ordering, and archive entries that try to leave the target folder.
 */
package com.bririria.amethyst.commons.appupdate

import com.bririria.amethyst.desktop.relaysFromSetting
import com.bririria.amethyst.desktop.update.DesktopUpdateInstaller
import com.bririria.amethyst.desktop.update.InstallChannel
import com.bririria.quartz.experimental.nip82SoftwareApps.shared.Nip82VersionComparator
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.toHexKey
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.relay.client.NostrClient
import com.bririria.quartz.nip01Core.relay.client.accessories.publishAndConfirm
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.stubs.relay.LocalRelay
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

class AppUpdateTest {
    /**
     * Signs every event in the class. Its public key is what a trusting finder is told to accept
     * as the publisher.
     */
    private val keys = KeyPair()
    private val signer = NostrSignerInternal(keys)
    private val appId = "com.bririria.amethyst.desktop"
    /**
     * 64 hex characters, the length of a SHA-256 digest in hex.
     */
    private val hash = "ab".repeat(32)

    /**
     * created_at is fixed so the events do not depend on the clock. runBlocking is used because
     * sign is a suspend function.
     */
    private fun sign(
        kind: Int,
        tags: Array<Array<String>>,
        content: String = "",
    ): Event = runBlocking { signer.sign(EventTemplate<Event>(1_700_000_000, kind, tags, content)) }

    /**
     * Each asset differs only by platform (f) and mime (m). Its URL is derived from the platform
     * and its size tag is 42, which the tests below assert.
     */
    private fun asset(platform: String, mime: String) =
        sign(3063, arrayOf(arrayOf("i", appId), arrayOf("version", "9.1.0"), arrayOf("f", platform), arrayOf("m", mime), arrayOf("x", hash), arrayOf("url", "https://example.org/$platform.bin"), arrayOf("size", "42")))

    /**
     * The release ties itself to its assets through one e tag per asset id, and its content
     * becomes the release notes.
     */
    private fun release(assets: List<Event>) =
        sign(30063, arrayOf(arrayOf("d", "$appId@9.1.0"), arrayOf("i", appId), arrayOf("version", "9.1.0"), arrayOf("c", "main")) + assets.map { arrayOf("e", it.id) }, "Notes")

    @Test
    fun checkNowFromTheRelaysIgnoresAReleaseSignedByAnotherKey() =
        runBlocking {
            val relay = LocalRelay(host = "localhost", log = {}).startAndWait()
            val relays = relaysFromSetting("ws://localhost:${relay.boundPort}")
            val client = NostrClient()
            val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
            try {
                val assets = listOf(asset("linux-x86_64", "application/vnd.appimage"))
                (assets + release(assets)).forEach { assertTrue(client.publishAndConfirm(it, relays)) }
                val channel = InstallChannel.Development
                val persistence =
                    object : AppUpdateSettingsPersistence {
                        // Fixed settings are loaded and saves are discarded, so no state leaks
                        // between runs.
                        override suspend fun load() = AppUpdateSettings(true, null, 0)

                        override suspend fun save(settings: AppUpdateSettings) {}
                    }
                val manager =
                    AppUpdateManager("1.0.0", channel.method, channel.target("Linux", "amd64"), listOf(Nip82RelayUpdateSource(client, relays, Nip82UpdateFinder())), null, persistence, scope)
                manager.checkNow()
                // The wait stops at any of the three outcomes, so Available or Failed fails the
                // assertion at once instead of running into the timeout.
                assertIs<AppUpdateState.UpToDate>(withTimeout(20_000) { manager.state.first { it is AppUpdateState.UpToDate || it is AppUpdateState.Available || it is AppUpdateState.Failed } })

                // The same releases, from a finder that trusts the test's key, are an update.
                val trusting = Nip82RelayUpdateSource(client, relays, Nip82UpdateFinder(publisher = keys.pubKey.toHexKey()))
                // findUpdate is called directly with 1.0.0, which is older than 9.1.0, for a Linux
                // amd64 AppImage target.
                val found = trusting.findUpdate("1.0.0", InstallChannel.AppImage(File("/tmp/a.AppImage")).target("Linux", "amd64"))!!
                assertEquals("9.1.0" to "Notes", found.version to found.releaseNotes)
                assertEquals("https://example.org/linux-x86_64.bin", found.asset?.url)
            } finally {
                scope.cancel()
                client.close()
                relay.stop(1000)
            }
        }

    @Test
    fun theAssetOfThisPlatformAndPackageIsChosen() {
        val assets = listOf(asset("linux-x86_64", "application/vnd.appimage"), asset("darwin-arm64", "application/x-apple-diskimage"), asset("linux-aarch64", "application/vnd.appimage"))
        val release = release(assets)
        val finder = Nip82UpdateFinder(publisher = keys.pubKey.toHexKey())
        // find takes the running version, the target, the release events and the asset events, and
        // returns the update whose asset is picked.
        fun pick(target: UpdateTarget) = finder.find("1.0.0", target, listOf(release), assets)?.asset
        // The darwin-arm64 asset is matched by its f tag for a DMG target.
        assertEquals("https://example.org/darwin-arm64.bin", pick(UpdateTarget("darwin-arm64", listOf(DesktopPackage.MAC_DMG)))?.url)
        // The arch aarch64 maps to the linux-aarch64 platform. The size comes from the size tag
        // and the package type follows from the AppImage mime.
        val arm = pick(InstallChannel.AppImage(File("/a")).target("Linux", "aarch64"))!!
        assertEquals(Triple("https://example.org/linux-aarch64.bin", 42L, DesktopPackage.APPIMAGE), Triple(arm.url, arm.sizeInBytes, arm.packageType))
        // No asset for the platform, or no package type to install (a build), offers no file.
        assertNull(pick(UpdateTarget("windows-x86_64", listOf(DesktopPackage.WINDOWS_MSI))))
        assertNull(pick(InstallChannel.Development.target("Linux", "amd64")))
        // Not newer than the running version: no update.
        assertNull(finder.find("9.1.0", UpdateTarget("linux-x86_64", listOf(DesktopPackage.APPIMAGE)), listOf(release), assets))
    }

    @Test
    fun onATieOfVersionsTheSourceWithAFileToInstallWins() =
        runBlocking {
            val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
            val asset = UpdateAsset("https://example.org/a.AppImage", hash, 42, DesktopPackage.APPIMAGE, "a.AppImage")
            // Both sources report 9.1.0. The one without a file is listed first, so the
            // asset-bearing source must win on merit rather than by order.
            val sources =
                listOf(null, asset).map { file ->
                    object : UpdateSource {
                        override suspend fun findUpdate(currentVersion: String, target: UpdateTarget) = AvailableUpdate("9.1.0", "Notes", file, "https://example.org", 0)
                    }
                }
            val installer =
                object : AppUpdateInstaller {
                    // The installer does nothing, since only the announced update is checked.
                    override suspend fun prepare(update: AvailableUpdate, onProgress: (Long, Long) -> Unit) {}

                    override fun applyAndRestart(update: AvailableUpdate) {}
                }
            val persistence =
                object : AppUpdateSettingsPersistence {
                    override suspend fun load() = AppUpdateSettings(true, null, 0)

                    override suspend fun save(settings: AppUpdateSettings) {}
                }
            val channel = InstallChannel.AppImage(File("/tmp/a.AppImage"))
            try {
                val manager = AppUpdateManager("1.0.0", channel.method, channel.target("Linux", "amd64"), sources, installer, persistence, scope)
                manager.checkNow()
                // The cast is safe because the predicate admits only Available.
                val shown = withTimeout(20_000) { manager.state.first { it is AppUpdateState.Available } } as AppUpdateState.Available
                assertEquals(asset, shown.update.asset)
            } finally {
                scope.cancel()
            }
        }

    @Test
    fun versionsAreOrderedBySemverThenByParts() {
        val sorted = listOf("1.10.0", "1.2.0", "1.2.0-beta.2", "1.2.0-beta.10", "1.2.0-alpha", "v1.9.9", "2.0", "2.0.1rc", "1.2.0+build7")
            .sortedWith(Nip82VersionComparator)
        // Pre-releases sort before their release, and beta.2 comes before beta.10 because numeric
        // identifiers compare as numbers. 1.2.0+build7 follows 1.2.0 only because the sort is
        // stable and compare treats them as equal. The v prefix is ignored, and 1.9.9 comes before
        // 1.10.0 by numeric parts.
        assertEquals(listOf("1.2.0-alpha", "1.2.0-beta.2", "1.2.0-beta.10", "1.2.0", "1.2.0+build7", "v1.9.9", "1.10.0", "2.0", "2.0.1rc"), sorted)
        assertEquals(0, Nip82VersionComparator.compare("1.2.0", "1.2.0+meta"))
        // A version with fewer parts sorts before one that extends it.
        assertTrue(Nip82VersionComparator.compare("1.2", "1.2.1") < 0)
        // A non-numeric part sorts after a numeric one in the same position.
        assertTrue(Nip82VersionComparator.compare("1.2.a", "1.2.1") > 0)
    }

    @Test
    fun archivePathsThatLeaveTheFolderAreRefused() {
        // Only the last path segment survives, so ../ climbing is dropped.
        assertEquals("evil.sh", DesktopUpdateInstaller.safeName("../../bin/evil.sh"))
        // Backslashes also count as separators, and a .. inside a name becomes an underscore.
        assertEquals("x_y", DesktopUpdateInstaller.safeName("C:\\dir\\x..y"))
        val dir = Files.createTempDirectory("unzip").toFile()
        val zip = File(dir, "a.zip")
        // The archive holds a normal entry followed by one whose path escapes the folder.
        ZipOutputStream(zip.outputStream()).use { out ->
            out.putNextEntry(ZipEntry("app/ok.txt"))
            out.write(1)
            out.putNextEntry(ZipEntry("../outside.txt"))
            out.write(2)
        }
        // The escaping entry stops the unzip with VERIFICATION_FAILED.
        val failure = assertFailsWith<UpdateInstallException> { DesktopUpdateInstaller.unzip(zip, File(dir, "into")) }
        assertEquals(UpdateFailure.VERIFICATION_FAILED, failure.failure)
        // The earlier entry was already extracted, and nothing was written outside the target
        // folder.
        assertTrue(File(dir, "into/app/ok.txt").isFile)
        assertTrue(!File(dir, "outside.txt").exists())
        dir.deleteRecursively()
    }
}
