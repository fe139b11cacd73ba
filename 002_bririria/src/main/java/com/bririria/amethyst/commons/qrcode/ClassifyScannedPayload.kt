/*
 * Classifies a scanned QR string by checking its lowercased prefix against known schemes in a
 * fixed order, then testing for a 64-character hex key, then trying a NIP-19 entity, and falling
 * back to Unknown.
 */
package com.bririria.amethyst.commons.qrcode

import com.bririria.quartz.nip19Bech32.Nip19Parser
import com.bririria.quartz.nip19Bech32.entities.NPub
import com.bririria.quartz.utils.Hex

/**
 * Interprets a string scanned from a QR code as one of the [ScannedPayload] shapes. Surrounding
 * whitespace is ignored; [ScannedPayload.raw] keeps the trimmed text. Schemes and prefixes are
 * matched without regard to case.
 */
fun classifyScannedPayload(text: String): ScannedPayload {
    val raw = text.trim()
    val lower = raw.lowercase()
    return when {
        lower.startsWith("nostrconnect://") -> ScannedPayload.NostrConnect(raw)
        lower.startsWith("bunker://") -> ScannedPayload.Bunker(raw)
        lower.startsWith("nostr+walletconnect://") -> ScannedPayload.WalletConnect(raw)
        // Both the lightning: URI form and bare invoice or LNURL strings land here.
        lower.startsWith("lightning:") || LIGHTNING_PREFIXES.any { lower.startsWith(it) } -> ScannedPayload.Lightning(raw)
        // Covers the cashu: URI and both the cashuA and cashuB token prefixes.
        lower.startsWith("cashu:") || lower.startsWith("cashua") || lower.startsWith("cashub") -> ScannedPayload.Cashu(raw)
        lower.startsWith("http://") || lower.startsWith("https://") -> ScannedPayload.Web(raw, raw)
        // Checked before NIP-19 parsing; the npub is built from the lowercased hex, while raw
        // keeps the case as scanned.
        Hex.isHex64(raw) -> ScannedPayload.HexKey(raw, NPub.create(lower))
        else -> Nip19Parser.uriToRoute(raw)?.let { ScannedPayload.Nostr(raw, it.entity) } ?: ScannedPayload.Unknown(raw)
    }
}

/** Bech32 prefixes of Lightning invoices (mainnet, testnet, signet, regtest) and of LNURLs. */
private val LIGHTNING_PREFIXES = listOf("lnbc", "lntb", "lntbs", "lnbcrt", "lnurl")
