package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.marmotGroup

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import com.bririria.amethyst.commons.model.marmotGroups.MarmotGroupImage
import com.bririria.amethyst.commons.model.nip11RelayInfo.loadRelayInfo
import com.bririria.amethyst.commons.ui.platform.LocalAppServices
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.marmot.appComponents.GroupAvatarUrlV1
import com.bririria.marmot.appComponents.MarmotWebUrl
import com.bririria.marmot.mip01Groups.MarmotGroupImageCipher
import com.bririria.quartz.nip01Core.relay.normalizer.RelayUrlNormalizer
import com.bririria.quartz.nipB7Blossom.BlossomServerUrl
import com.bririria.quartz.nipB7Blossom.BlossomUri

/**
 * Resolves a decrypted [MarmotGroupImage] to a Blossom HTTP URL and registers the
 * per-image encryption key with the account's encryption key cache so
 * downstream file-download / image-decode layers can decrypt the blob bytes.
 */
@Composable
fun rememberMarmotGroupIconUrl(
    image: MarmotGroupImage?,
    accountViewModel: AccountViewModel,
    adminPubkeys: List<String> = emptyList(),
): String? {
    // Returns before any remember, so a null image registers no key.
    if (image == null) return null

    // Defaults to the user's preferred Blossom server.
    val defaultServer = accountViewModel.account.settings.defaultFileServer
    val fallbackUrl = remember(image.hash, defaultServer.baseUrl) { BlossomServerUrl.blob(defaultServer.baseUrl, image.hash) }
    // The default server is the server hint; admins are added as author hints
    // for the Blossom lookup.
    val blossomUri =
        remember(image.hash, defaultServer.baseUrl, adminPubkeys) {
            BlossomUri(
                hash = image.hash,
                extension = "bin",
                xs = listOf(defaultServer.baseUrl),
                pubKeys = adminPubkeys,
            ).toUriString()
        }

    val blossomServerFinder = LocalAppServices.current.blossomServerFinder
    // A cached server URL avoids showing the fallback before the lookup finishes.
    val initialUrl = blossomServerFinder.cachedServerUrl(blossomUri) ?: fallbackUrl
    // Restarts the lookup when blossomUri changes. A null result keeps the default-server blob
    // URL.
    val url by produceState(initialValue = initialUrl, blossomUri) {
        value = blossomServerFinder.findServerUrl(blossomUri) ?: fallbackUrl
    }

    val cipher = remember(image) { MarmotGroupImageCipher(image.key, image.nonce) }
    // Runs only when the URL or cipher changes, so the key is added once per resolved URL. When
    // the lookup replaces the fallback, the key is added again under the new URL.
    remember(url, cipher) {
        accountViewModel.account.encryptionKeyCache.add(url, cipher, null)
        url
    }

    return url
}

/**
 * Resolves the icon URL to render for a group header.
 *
 * Priority:
 *  1. The `group-avatar-url` extension, when it is non-empty and safe to
 *     contact (see [MarmotWebUrl.isSafeToContact]).
 *  2. A Blossom lookup against the user's preferred file server, with the
 *     per-image cipher registered against the resolved URL.
 */
@Composable
fun rememberMarmotGroupAvatarUrl(
    avatarUrl: GroupAvatarUrlV1?,
    image: MarmotGroupImage?,
    accountViewModel: AccountViewModel,
    adminPubkeys: List<String> = emptyList(),
): String? {
    val safeWebUrl =
        remember(avatarUrl) {
            val raw = avatarUrl?.url
            // A null, empty or unsafe web URL falls through to the Blossom lookup.
            if (raw.isNullOrEmpty() || !MarmotWebUrl.isSafeToContact(raw)) null else raw
        }
    return safeWebUrl ?: rememberMarmotGroupIconUrl(image, accountViewModel, adminPubkeys)
}

/**
 * Loads the NIP-11 icon URL of the first relay in the list that can be
 * normalized. Returns null when no relay normalizes or its icon is blank.
 */
@Composable
fun loadMarmotRelayIcon(relays: List<String>): String? {
    val normalized =
        remember(relays) {
            // Only the first relay that normalizes is used. Later relays are not tried even if its
            // icon is blank.
            relays.firstNotNullOfOrNull { RelayUrlNormalizer.normalizeOrNull(it) }
        } ?: return null

    val relayInfo by loadRelayInfo(normalized)
    return relayInfo.icon.takeIf { !it.isNullOrBlank() }
}
