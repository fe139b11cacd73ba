package com.bririria.amethyst.commons.napplet

import com.bririria.amethyst.commons.browser.BrowserIconRegistry
import com.bririria.amethyst.commons.connectedApps.signers.AppConnectResult
import com.bririria.amethyst.commons.connectedApps.signers.NostrConnectPrompt
import com.bririria.amethyst.commons.connectedApps.signers.NostrSignerConsentPrompt
import com.bririria.amethyst.commons.connectedApps.signers.NostrSignerOp
import com.bririria.amethyst.commons.connectedApps.signers.NostrSignerPermissionLedger
import com.bririria.amethyst.commons.connectedApps.signers.SignerOpGrant
import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.napplet.gateways.AccountIdentityReader
import com.bririria.amethyst.commons.napplet.gateways.AccountNappletOutboxGateway
import com.bririria.amethyst.commons.napplet.gateways.AccountNappletRelayGateway
import com.bririria.amethyst.commons.napplet.gateways.AccountNappletWalletGateway
import com.bririria.amethyst.commons.napplet.gateways.NappletResourceFetcher
import com.bririria.amethyst.commons.napplet.permissions.GrantState
import com.bririria.amethyst.commons.napplet.permissions.NappletPermissionLedger
import com.bririria.amethyst.commons.napplet.protocol.NappletRequest
import com.bririria.amethyst.commons.napplet.ui.NappletConsentSummary
import com.bririria.amethyst.commons.napplet.ui.buildConnectInfo
import com.bririria.amethyst.commons.napplet.ui.buildSignerConsentInfo
import com.bririria.quartz.nip89AppHandlers.clientTag.withoutClientTag

import okhttp3.OkHttpClient

import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Duration.Companion.seconds

/** How long a consent prompt may sit unresolved before it falls back to its default answer. */
internal val CONSENT_TIMEOUT = 120.seconds

/**
 * Builds the [NappletBroker] for [account]: the signer, consent wiring (the persistent
 * [NappletPermissionLedger] in front of a [NappletPrompts]-backed [NappletConsentPrompt]), the
 * per-account relay, wallet and outbox gateways, a resource fetcher, and an identity gateway.
 *
 * @param httpClient   the resource client factory (`useProxy`), used for resource fetching.
 * @param useTor       whether a URL should ride the Tor HTTP client.
 * @param prompts      the UI-bound prompt holder (capability ask / connect / signer op).
 * @param upload       upload gateway; `null` leaves uploads unavailable.
 * @param notify       notification gateway; `null` leaves notifications unavailable.
 * @param ledger       persistent per-napplet capability grants.
 * @param signerLedger signer-consent ledger handed to the broker.
 */
fun buildAccountNappletBroker(
    account: Account,
    browserIcons: BrowserIconRegistry,
    ledger: NappletPermissionLedger,
    signerLedger: NostrSignerPermissionLedger?,
    storage: NappletStorage,
    httpClient: (Boolean) -> OkHttpClient,
    useTor: suspend (String) -> Boolean,
    prompts: NappletPrompts,
    theme: NappletThemeGateway,
    upload: NappletUploadGateway? = null,
    notify: NappletNotifyGateway? = null,
): NappletBroker {
    val consentSummary = NappletConsentSummary(browserIcons, account)
    // One fetcher serves every resource fetch for this broker. The client is still picked per URL
    // through httpClient and useTor.
    val resourceFetcher = NappletResourceFetcher(account, httpClient, useTor)
    // Created once, so every identity read through this broker goes to the same account.
    val identityReader = AccountIdentityReader(account)

    // Recent-decrypt counter shared between the signer consent prompt and the broker.
    val recentEncryptions = NappletRecentEncryptions()

    // Each anonymous object below adapts an account-bound helper or the prompts holder to the
    // interface the broker expects. Every gateway built here is scoped to this one account.
    return NappletBroker(
        // Events signed on behalf of napplets carry no client tag.
        signer = account.signer.withoutClientTag(),
        permissionLedger = ledger,
        consentPrompt =
            object : NappletConsentPrompt {
                override suspend fun request(
                    app: NappletIdentity,
                    capability: NappletCapability,
                    request: NappletRequest,
                ): GrantState =
                    // A prompt that stays unresolved past CONSENT_TIMEOUT falls back to ASK.
                    withTimeoutOrNull(CONSENT_TIMEOUT) {
                        // The consent info is rebuilt for every call, so the prompt describes this
                        // exact capability and request, not an earlier one.
                        prompts.capability(app, consentSummary.info(app, capability, request))
                    } ?: GrantState.ASK
            },
        relays = AccountNappletRelayGateway(account),
        storage = storage,
        wallet = AccountNappletWalletGateway(account),
        resources =
            object : NappletResourceGateway {
                // Straight delegation to resourceFetcher; the url and coordinate are passed on
                // unchanged.
                override suspend fun fetch(
                    url: String,
                    coordinate: String,
                ): NappletResourceResult = resourceFetcher.fetch(url, coordinate)
            },
        upload = upload,
        identity =
            object : NappletIdentityGateway {
                // Straight delegation to identityReader; the method and argument are passed on
                // unchanged.
                override suspend fun read(
                    method: String,
                    argument: String,
                ): String = identityReader.read(method, argument)
            },
        theme = theme,
        notify = notify,
        signerLedger = signerLedger,
        connectPrompt =
            object : NostrConnectPrompt {
                override suspend fun request(
                    app: NappletIdentity,
                    declared: Set<NappletCapability>,
                ): AppConnectResult =
                    withTimeoutOrNull(CONSENT_TIMEOUT) {
                        // An unanswered connect prompt resolves to Cancelled after
                        // CONSENT_TIMEOUT, so a timed-out connect is never treated as approved.
                        prompts.connect(app, buildConnectInfo(browserIcons, app, declared, account))
                    } ?: AppConnectResult.Cancelled
            },
        signerConsentPrompt =
            object : NostrSignerConsentPrompt {
                override suspend fun request(
                    app: NappletIdentity,
                    op: NostrSignerOp,
                    request: NappletRequest,
                ): SignerOpGrant =
                    withTimeoutOrNull(CONSENT_TIMEOUT) {
                        // An unanswered signer prompt resolves to DenyOnce after CONSENT_TIMEOUT,
                        // so a timed-out signing or encryption request is refused. The same
                        // recentEncryptions instance goes to the broker below, so the prompt sees
                        // the counts the broker records.
                        prompts.signerOp(app, buildSignerConsentInfo(browserIcons, app, op, request, account, recentEncryptions))
                    } ?: SignerOpGrant.DenyOnce
            },
        outbox = AccountNappletOutboxGateway(account),
        recentEncryptions = recentEncryptions,
        common = NappletCommonGateway { account.kind3FollowList.followListEvent },
    )
}
