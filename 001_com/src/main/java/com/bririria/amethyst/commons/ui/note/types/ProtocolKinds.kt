/*
 * Draws compact cards for protocol events held by a Note. Each public Render function casts
 * baseNote.event to the one event type it expects and returns without drawing anything when the
 * cast fails. It then derives display values inside remember blocks keyed on the event, so they
 * are recomputed only when the event instance changes. Those values fill KindCard's icon, title,
 * optional subtitle, tone and optional status pill, and the content lambda lays out fields, chips,
 * user rows and quotes. Zap requests and BOLT12 intents share ZapAmount, ZapRecipients and
 * ZapTarget, each of which draws nothing when its input is empty.
 */
package com.bririria.amethyst.commons.ui.note.types

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.kc_proto_bolt12_zap_title
import com.bririria.amethyst.commons.resources.kc_proto_cashu_history_title
import com.bririria.amethyst.commons.resources.kc_proto_cashu_mint_quote_title
import com.bririria.amethyst.commons.resources.kc_proto_cashu_redeemed_count
import com.bririria.amethyst.commons.resources.kc_proto_encryption_current
import com.bririria.amethyst.commons.resources.kc_proto_encryption_keys_title
import com.bririria.amethyst.commons.resources.kc_proto_encryption_older_count
import com.bririria.amethyst.commons.resources.kc_proto_key_request_code
import com.bririria.amethyst.commons.resources.kc_proto_key_request_title
import com.bririria.amethyst.commons.resources.kc_proto_keypackage_legacy
import com.bririria.amethyst.commons.resources.kc_proto_keypackage_title
import com.bririria.amethyst.commons.resources.kc_proto_mls_version_meta
import com.bririria.amethyst.commons.resources.kc_proto_nutzap_senders
import com.bririria.amethyst.commons.resources.kc_proto_nwc_encryption
import com.bririria.amethyst.commons.resources.kc_proto_nwc_extensions
import com.bririria.amethyst.commons.resources.kc_proto_nwc_method_count
import com.bririria.amethyst.commons.resources.kc_proto_nwc_methods
import com.bririria.amethyst.commons.resources.kc_proto_nwc_notifications
import com.bririria.amethyst.commons.resources.kc_proto_nwc_title
import com.bririria.amethyst.commons.resources.kc_proto_offer
import com.bririria.amethyst.commons.resources.kc_proto_relays
import com.bririria.amethyst.commons.resources.kc_proto_zap_request_title
import com.bririria.amethyst.commons.resources.kc_proto_zap_to
import com.bririria.amethyst.commons.resources.kind_card_private_pill
import com.bririria.amethyst.commons.resources.zap_type_anonymous
import com.bririria.amethyst.commons.resources.zap_type_private
import com.bririria.amethyst.commons.ui.pluralStringRes
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.note.ActivityAmountRow
import com.bririria.amethyst.commons.util.PlatformNumberFormatter
import com.bririria.amethyst.commons.util.toShortDisplay
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.marmot.mip01Groups.MlsCiphersuite
import com.bririria.quartz.experimental.decoupling.setup.EncryptionKeyListEvent
import com.bririria.quartz.experimental.decoupling.transfer.request.EncryptionKeyRequestEvent
import com.bririria.quartz.marmot.mip00KeyPackages.LegacyKeyPackageEvent
import com.bririria.quartz.marmot.mip00KeyPackages.PublishedKeyPackage
import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.nip01Core.relay.normalizer.displayUrl
import com.bririria.quartz.nip01Core.tags.references.HttpUrlFormatter
import com.bririria.quartz.nip47WalletConnect.events.NwcInfoEvent
import com.bririria.quartz.nip57Zaps.ZapRequestEvent
import com.bririria.quartz.nip60Cashu.history.CashuSpendingHistoryEvent
import com.bririria.quartz.nip60Cashu.quote.CashuMintQuoteEvent
import com.bririria.quartz.nipB1Bolt12Zaps.intent.Bolt12ZapIntentEvent
import com.bririria.quartz.nipB1Bolt12Zaps.tags.AmountTag

/**
 * Protocol-event cards: NIP-57 zap requests, BOLT12 zap intents, NIP-47 wallet
 * info, Marmot MLS key packages, Cashu wallet events, and encryption-key
 * decoupling events.
 */

@Composable
fun RenderZapRequest(
    baseNote: Note,
    quotesLeft: Int,
    backgroundColor: MutableState<Color>,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    // A note carrying any other event type falls out here, so calling this with the wrong kind is
    // harmless and shows nothing.
    val event = baseNote.event as? ZapRequestEvent ?: return
    // All tag parsing is gathered into one ZapRequestCard per event. The amount is the first tag
    // AmountTag.parse accepts, divided by 1000 with integer division: 21500 gives 21, while 999
    // gives 0, which takeIf turns into null. Only the first zapped post and the first zapped
    // address are kept. isAnonymous excludes private zaps, so at most one of the two flags can
    // drive the pill.
    val card = remember(event) {
        ZapRequestCard(
            amountSats = event.tags.firstNotNullOfOrNull { tag -> AmountTag.parse(tag) }
                ?.let { it / 1000L }
                ?.takeIf { it > 0L },
            recipients = event.zappedAuthor(),
            zappedEvent = event.zappedPost().firstOrNull(),
            zappedAddress = event.zappedAddresses().firstOrNull()?.let { Address.parse(it) },
            isPrivate = event.isPrivateZap(),
            isAnonymous = event.hasAnonTag() && !event.isPrivateZap(),
        )
    }

    // The pill checks private before anonymous. A private zap that also carries an anon tag is
    // therefore labelled private, and a zap with neither flag gets no pill.
    KindCard(
        icon = MaterialSymbols.Bolt,
        title = stringRes(Res.string.kc_proto_zap_request_title),
        tone = KindTone.Money,
        statusPill = when {
            card.isPrivate -> stringRes(Res.string.zap_type_private)
            card.isAnonymous -> stringRes(Res.string.zap_type_anonymous)
            else -> null
        },
        statusTone = KindTone.Neutral,
    ) {
        // Sections stack in a fixed order: amount, recipients, text, then the quoted target. Each
        // helper skips itself when its input is empty.
        ZapAmount(card.amountSats)
        ZapRecipients(card.recipients, accountViewModel, nav)
        // The public content of a private zap is not shown.
        if (!card.isPrivate) {
            KindCardText(baseNote, event.content, backgroundColor, accountViewModel, nav, quotesLeft)
        }
        // Only one target is quoted. The event id wins over the address when both are present.
        ZapTarget(card.zappedEvent, card.zappedAddress, quotesLeft, backgroundColor, accountViewModel, nav)
    }
}

@Composable
fun RenderBolt12ZapIntent(
    baseNote: Note,
    quotesLeft: Int,
    backgroundColor: MutableState<Color>,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    val event = baseNote.event as? Bolt12ZapIntentEvent ?: return
    // This uses the same integer division by 1000 as zap requests. Any amount under 1000 becomes
    // null, and the hero row is then hidden.
    val amountSats = remember(event) { event.amount()?.let { it / 1000L }?.takeIf { it > 0L } }
    // The offer string is shortened with toShortDisplay before it is shown in a single-line
    // monospace field.
    val offer = remember(event) { event.offer()?.let(::toShortDisplay) }
    // The optional single recipient becomes a list of zero or one entries. This lets ZapRecipients
    // hide the whole section when no recipient is set.
    val recipients = remember(event) { listOfNotNull(event.recipient()) }
    val zappedEvent = remember(event) { event.zappedEvent() }
    val zappedAddress = remember(event) { event.zappedAddress()?.let { Address.parse(it) } }

    KindCard(
        icon = MaterialSymbols.Bolt,
        title = stringRes(Res.string.kc_proto_bolt12_zap_title),
        tone = KindTone.Money,
    ) {
        ZapAmount(amountSats)
        ZapRecipients(recipients, accountViewModel, nav)
        KindCardField(stringRes(Res.string.kc_proto_offer), value = offer, mono = true, maxLines = 1)
        KindCardText(baseNote, event.content, backgroundColor, accountViewModel, nav, quotesLeft)
        ZapTarget(zappedEvent, zappedAddress, quotesLeft, backgroundColor, accountViewModel, nav)
    }
}

/** Hero amount row — only rendered when the zap carries an amount. */
@Composable
private fun ZapAmount(amountSats: Long?) {
    // Callers pass null for a missing amount or one that rounds to zero sats, so no row appears in
    // either case.
    if (amountSats == null) return
    // The formatter is built and run inside remember keyed on the amount, so formatting happens
    // once per distinct value rather than on every recomposition.
    val amountLabel = remember(amountSats) { PlatformNumberFormatter().format(amountSats) }
    ActivityAmountRow(formattedAmount = amountLabel, color = color(KindTone.Money))
}

/** Recipient avatars under a "Zap to" label — only rendered when there is one. */
@Composable
private fun ZapRecipients(
    recipients: List<String>,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    // An empty list suppresses the "Zap to" header as well as the avatars, so no orphan label is
    // left behind.
    if (recipients.isEmpty()) return
    KindCardSection(stringRes(Res.string.kc_proto_zap_to))
    KindCardUsers(recipients, accountViewModel, nav)
}

/** Quote the zapped target event or addressable/replaceable note. */
@Composable
private fun ZapTarget(
    eventId: String?,
    address: Address?,
    quotesLeft: Int,
    backgroundColor: MutableState<Color>,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    // The when has no else branch. When both the id and the address are null, nothing is quoted.
    when {
        eventId != null ->
            KindCardQuoteEvent(eventId, quotesLeft, backgroundColor, accountViewModel, nav)

        address != null ->
            KindCardQuoteAddress(address, quotesLeft, backgroundColor, accountViewModel, nav)
    }
}

@Composable
fun RenderNwcInfo(baseNote: Note) {
    val event = baseNote.event as? NwcInfoEvent ?: return
    // Method and notification names go through readableToken before they become chips. Extensions
    // below are shown exactly as the event returns them.
    val methods = remember(event) { event.capabilities().map { readableToken(it, false) } }
    val notifications = remember(event) { event.notificationTypes().map { readableToken(it, false) } }
    // The schemes are joined with ", ", so ["nip44_v2", "nip04"] becomes "nip44_v2, nip04". An
    // empty list yields "", which takeIf turns into null.
    val encryption = remember(event) { event.encryptionSchemes().joinToString(", ").takeIf { it.isNotBlank() } }
    val extensions = remember(event) { event.extensions() }

    // The subtitle appears only when at least one method exists. The count is passed both as the
    // plural quantity and as the format argument, so 3 methods selects the plural form and shows
    // 3.
    KindCard(
        icon = MaterialSymbols.AccountBalanceWallet,
        title = stringRes(Res.string.kc_proto_nwc_title),
        subtitle = methods.size.takeIf { it > 0 }?.let { pluralStringRes(Res.plurals.kc_proto_nwc_method_count, it, it) },
        tone = KindTone.Money,
    ) {
        KindCardSectionChips(stringRes(Res.string.kc_proto_nwc_methods), methods)
        KindCardSectionChips(stringRes(Res.string.kc_proto_nwc_notifications), notifications)
        KindCardSectionChips(stringRes(Res.string.kc_proto_nwc_extensions), extensions)
        KindCardField(stringRes(Res.string.kc_proto_nwc_encryption), value = encryption, mono = true, maxLines = 1)
    }
}

/**
 * Marmot MIP-00 key packages. Legacy packages get a neutral tone and a
 * legacy status pill.
 */
@Composable
fun RenderMarmotKeyPackage(baseNote: Note) {
    // Legacy packages are a subtype of PublishedKeyPackage, so both kinds pass this cast. They are
    // told apart by the isLegacy check below.
    val event = baseNote.event as? PublishedKeyPackage ?: return
    val ciphersuite = remember(event) { event.mlsCiphersuite()?.let(::ciphersuiteShortName) }
    val version = remember(event) { event.mlsProtocolVersion() }
    // A null relay list is treated as empty, so the chip section always receives a list.
    val relays = remember(event) { event.allRelays()?.map { it.displayUrl() } ?: emptyList() }
    val client = remember(event) { event.clientName() }
    // This is a plain type check on the already remembered event, so it is evaluated directly on
    // each recomposition.
    val isLegacy = event is LegacyKeyPackageEvent

    KindCard(
        icon = MaterialSymbols.Key,
        title = stringRes(Res.string.kc_proto_keypackage_title),
        subtitle = ciphersuite,
        tone = if (isLegacy) KindTone.Neutral else KindTone.Primary,
        statusPill = if (isLegacy) stringRes(Res.string.kc_proto_keypackage_legacy) else null,
    ) {
        // The client name and the formatted version may each be null. Both are handed to
        // KindCardMeta in a fixed order: client first, then version.
        KindCardMeta(listOf(client, version?.let { stringRes(Res.string.kc_proto_mls_version_meta, it) }))
        KindCardSectionChips(stringRes(Res.string.kc_proto_relays), relays)
    }
}

/** Short readable description of an MLS ciphersuite code; unknown codes are returned as-is. */
private fun ciphersuiteShortName(code: String): String = when (val suite = MlsCiphersuite.fromCode(code)) {
    // A code that MlsCiphersuite.fromCode does not recognise is shown as the raw code instead of
    // being dropped.
    null -> code
    // Each label lists the key exchange, the cipher and the signature scheme. The hash that
    // appears in the suite name is left out.
    MlsCiphersuite.MLS_128_DHKEMX25519_AES128GCM_SHA256_ED25519 -> "X25519 · AES-128-GCM · Ed25519"
    MlsCiphersuite.MLS_128_DHKEMP256_AES128GCM_SHA256_P256 -> "P-256 · AES-128-GCM · P-256"
    MlsCiphersuite.MLS_128_DHKEMX25519_CHACHA20POLY1305_SHA256_ED25519 -> "X25519 · ChaCha20-Poly1305 · Ed25519"
    MlsCiphersuite.MLS_256_DHKEMX448_AES256GCM_SHA512_ED448 -> "X448 · AES-256-GCM · Ed448"
    MlsCiphersuite.MLS_256_DHKEMP521_AES256GCM_SHA512_P521 -> "P-521 · AES-256-GCM · P-521"
    MlsCiphersuite.MLS_256_DHKEMX448_CHACHA20POLY1305_SHA512_ED448 -> "X448 · ChaCha20-Poly1305 · Ed448"
    MlsCiphersuite.MLS_256_DHKEMP384_AES256GCM_SHA384_P384 -> "P-384 · AES-256-GCM · P-384"
}

@Composable
fun RenderCashuMintQuote(baseNote: Note) {
    val event = baseNote.event as? CashuMintQuoteEvent ?: return
    // The mint URL is shortened with HttpUrlFormatter.displayUrl for the subtitle. A missing mint
    // leaves the subtitle null.
    val mint = remember(event) { event.mint()?.let { HttpUrlFormatter.displayUrl(it) } }

    // No content lambda is passed, so this card is header only and always carries the private
    // pill.
    KindCard(
        icon = MaterialSymbols.Paid,
        title = stringRes(Res.string.kc_proto_cashu_mint_quote_title),
        subtitle = mint,
        tone = KindTone.Money,
        statusPill = stringRes(Res.string.kind_card_private_pill),
        statusTone = KindTone.Neutral,
    )
}

/**
 * NIP-60 spending history. Shows the nutzap senders and the number of
 * redeemed references.
 */
@Composable
fun RenderCashuSpendingHistory(
    baseNote: Note,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    val event = baseNote.event as? CashuSpendingHistoryEvent ?: return
    // distinct keeps a sender who appears in several references from being shown more than once.
    val senders = remember(event) { event.nutzapSenders().distinct() }
    // Only the count of redeemed references is kept. When it is zero, the subtitle is omitted.
    val redeemed = remember(event) { event.redeemedReferences().size }

    KindCard(
        icon = MaterialSymbols.History,
        title = stringRes(Res.string.kc_proto_cashu_history_title),
        subtitle = redeemed.takeIf { it > 0 }
            ?.let { pluralStringRes(Res.plurals.kc_proto_cashu_redeemed_count, it, it) },
        tone = KindTone.Money,
        statusPill = stringRes(Res.string.kind_card_private_pill),
        statusTone = KindTone.Neutral,
    ) {
        // With no senders, the body stays empty and the section header is skipped too.
        if (senders.isNotEmpty()) {
            KindCardSection(stringRes(Res.string.kc_proto_nutzap_senders))
            KindCardUsers(senders, accountViewModel, nav)
        }
    }
}

/** Encryption-key list. Shows the current key and how many older keys the list holds. */
@Composable
fun RenderEncryptionKeyList(baseNote: Note) {
    val event = baseNote.event as? EncryptionKeyListEvent ?: return
    // The list is reduced to pubkeys. The first entry is treated as the current key, and the rest
    // count as older keys.
    val keys = remember(event) { event.keys().map { it.pubkey } }
    // This is keyed on the derived list, so the short display is recomputed only when the pubkeys
    // change.
    val current = remember(keys) { keys.firstOrNull()?.let { toShortDisplay(it) } }
    // Three keys give 2 older keys. An empty list gives -1, but current is then null and the body
    // that reads this value is never built.
    val older = keys.size - 1

    // Passing null content when there are no keys leaves the card as a header with no body.
    KindCard(
        icon = MaterialSymbols.Key,
        title = stringRes(Res.string.kc_proto_encryption_keys_title),
        tone = KindTone.Neutral,
        content =
            if (current != null) {
                {
                    KindCardField(stringRes(Res.string.kc_proto_encryption_current), value = current, mono = true, maxLines = 1)
                    // With a single key, older is 0 and the meta line is skipped.
                    if (older > 0) {
                        KindCardMeta(values = listOf(pluralStringRes(Res.plurals.kc_proto_encryption_older_count, older, older)))
                    }
                }
            } else {
                null
            },
    )
}

/** Encryption-key request. Shows the requesting client and its authorization code. */
@Composable
fun RenderEncryptionKeyRequest(baseNote: Note) {
    val event = baseNote.event as? EncryptionKeyRequestEvent ?: return
    val client = remember(event) { event.clientName() }
    // When the authorization code is missing, content is null below and the card shows only the
    // title and the client subtitle.
    val authCode = remember(event) { event.authorizationCode() }

    KindCard(
        icon = MaterialSymbols.PhonelinkLock,
        title = stringRes(Res.string.kc_proto_key_request_title),
        subtitle = client,
        tone = KindTone.Neutral,
        content =
            if (authCode != null) {
                {
                    // The code is shown in monospace on one line, so it is never wrapped.
                    KindCardField(stringRes(Res.string.kc_proto_key_request_code), value = authCode, mono = true, maxLines = 1)
                }
            } else {
                null
            },
    )
}
