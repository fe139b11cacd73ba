package com.bririria.amethyst.commons.napplet.ui

import com.bririria.amethyst.commons.browser.BrowserIconRegistry
import com.bririria.amethyst.commons.connectedApps.consent.SignerConsentInfo
import com.bririria.amethyst.commons.connectedApps.signers.NostrSignerOp
import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.napplet.NappletCapability
import com.bririria.amethyst.commons.napplet.NappletIdentity
import com.bririria.amethyst.commons.napplet.NappletRecentEncryptions
import com.bririria.amethyst.commons.napplet.protocol.NappletRequest
import com.bririria.amethyst.commons.ui.screen.loggedIn.relays.kindNameFor
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.utils.TimeUtils

/** What a capability prompt shows: which app asks for which NAP domain, and what for. */
data class NappletCapabilityInfo(
    val appletTitle: String,
    val coordinate: String,
    val capability: NappletCapability,
    val summary: String,
    val iconUrl: String? = null,
)

/** What the first-connection prompt shows: the app and the domains it declared. */
data class NappletConnectInfo(
    val appletTitle: String,
    val coordinate: String,
    val declared: Set<NappletCapability>,
    val iconUrl: String? = null,
    val accountName: String? = null,
)

/** Describes a napplet's capability request for the prompt. */
class NappletConsentSummary(
    private val browserIcons: BrowserIconRegistry,
    private val account: Account,
) {
    fun info(
        app: NappletIdentity,
        capability: NappletCapability,
        request: NappletRequest,
    ): NappletCapabilityInfo =
        NappletCapabilityInfo(
            appletTitle = browserIcons.title(app.coordinate) ?: app.identifier,
            coordinate = app.coordinate,
            capability = capability,
            summary =
                when (request) {
                    is NappletRequest.FsPick -> "Pick a file to give it (${request.kind.wire})"
                    is NappletRequest.ResourceBytes -> "Fetch ${request.url}"
                    is NappletRequest.PayInvoice -> "Pay an invoice from ${account.userProfile().toBestDisplayName()}'s wallet"
                    is NappletRequest.UploadBlob -> "Upload ${request.bytes.size} bytes (${request.contentType})"
                    else -> "Use ${capability.wire}"
                },
            iconUrl = browserIcons.icon(app.coordinate),
        )
}

fun buildConnectInfo(
    browserIcons: BrowserIconRegistry,
    app: NappletIdentity,
    declared: Set<NappletCapability>,
    account: Account,
): NappletConnectInfo =
    NappletConnectInfo(
        browserIcons.title(app.coordinate) ?: app.identifier,
        app.coordinate,
        declared,
        browserIcons.icon(app.coordinate),
        account.userProfile().toBestDisplayName(),
    )

/** The signer prompt's content for [op]: what is signed (its kind, a preview, what it changes) or whom it encrypts for. */
suspend fun buildSignerConsentInfo(
    browserIcons: BrowserIconRegistry,
    app: NappletIdentity,
    op: NostrSignerOp,
    request: NappletRequest,
    account: Account,
    recentEncryptions: NappletRecentEncryptions,
): SignerConsentInfo {
    val (kind, tags, content) =
        when (request) {
            is NappletRequest.SignEvent -> Triple(request.kind, request.tags, request.content)
            is NappletRequest.Publish -> Triple(request.kind, request.tags, request.content)
            is NappletRequest.OutboxPublish -> Triple(request.template.kind, request.template.tags, request.template.content)
            else -> Triple(null, emptyArray(), "")
        }
    val peer = (request as? NappletRequest.Nip44Encrypt)?.peer ?: (request as? NappletRequest.Nip44Decrypt)?.peer
    val change = kind?.let { listChange(account, it, tags) ?: relayListChange(account, it, tags) ?: profileChange(account, it, tags, content) }
    val me = account.userProfile()
    val counterparty = peer?.let { account.cache.getUserIfExists(it) }
    return SignerConsentInfo(
        appletTitle = browserIcons.title(app.coordinate) ?: app.identifier,
        coordinate = app.coordinate,
        op = op,
        operationSummary =
            when {
                kind != null -> signRequestSummary(kind, tags) ?: "Sign ${kindNameFor(kind)} (kind $kind)"
                request is NappletRequest.Nip44Encrypt -> "Encrypt a message"
                else -> "Decrypt a message"
            },
        contentPreview = content.take(PREVIEW_CHARS),
        rawData = peer?.let { "Recent encryptions with this peer: ${recentEncryptions.count(app.coordinate, it)}" }.orEmpty(),
        iconUrl = browserIcons.icon(app.coordinate),
        accountName = me.toBestDisplayName(),
        accountPicture = me.profilePicture(),
        accountPubKey = account.pubKey,
        previewTemplate = kind?.let { EventTemplate<Event>(TimeUtils.now(), it, tags, content) },
        counterpartyName = counterparty?.toBestDisplayName(),
        counterpartyPicture = counterparty?.profilePicture(),
        counterpartyPubKey = peer,
        rememberedOpLabel = op.key,
        changeSummary = change?.summary,
        changeIsWarning = change?.removesRedFlag == true,
    )
}

private const val PREVIEW_CHARS = 280
