/*
 * Defines the gateways a napplet reaches the account through and the broker that runs each request
 * against them. A request flows handle → admit → act. admit checks the declared capabilities,
 * then, for requests that ask consent, the connect prompt and gate. act dispatches to the signer,
 * relays, storage or an optional gateway, and a null gateway makes its requests answer Unsupported
 * instead of failing. Connection state lives in the broker for its lifetime; kept permission
 * answers sit in the two ledgers.
 */
package com.bririria.amethyst.commons.napplet

import com.bririria.amethyst.commons.connectedApps.signers.AppConnectResult
import com.bririria.amethyst.commons.connectedApps.signers.NostrConnectPrompt
import com.bririria.amethyst.commons.connectedApps.signers.NostrSignerConsentPrompt
import com.bririria.amethyst.commons.connectedApps.signers.NostrSignerPermissionLedger
import com.bririria.amethyst.commons.connectedApps.signers.SignerOpGrant
import com.bririria.amethyst.commons.napplet.permissions.GrantState
import com.bririria.amethyst.commons.napplet.permissions.NappletPermissionLedger
import com.bririria.amethyst.commons.napplet.permissions.PermissionDecision
import com.bririria.amethyst.commons.napplet.protocol.NappletRequest
import com.bririria.amethyst.commons.napplet.protocol.NappletResponse
import com.bririria.amethyst.commons.napplet.protocol.toNarrowSignerOp
import com.bririria.amethyst.commons.napplet.protocol.toSignerOp
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.signers.NostrSigner
import com.bririria.quartz.utils.TimeUtils
import java.util.concurrent.ConcurrentHashMap

/** Asks the user about a capability the napplet has no kept answer for. */
fun interface NappletConsentPrompt {
    /**
     * Returns the user's answer; gate hands it to the permission ledger, and only the three ALLOW
     * states let the request run.
     */
    suspend fun request(
        app: NappletIdentity,
        capability: NappletCapability,
        request: NappletRequest,
    ): GrantState
}

/** The account's relays as a napplet sees them. */
interface NappletRelayGateway {
    /** Sends [event]; the relays it went to. */
    suspend fun publish(event: Event): List<String>

    /**
     * Returns a finished list of events, which act sends back as one Events reply.
     */
    suspend fun query(filters: List<Filter>): List<Event>
}

fun interface NappletThemeGateway {
    /**
     * Read on each theme.get; the broker passes on background, text and primary.
     */
    suspend fun current(): NappletThemeColors
}

fun interface NappletIdentityGateway {
    /**
     * Answers identity reads; act passes an absent argument as the empty string.
     */
    suspend fun read(
        method: String,
        argument: String,
    ): String
}

/** The napplet's own notifications (`notify.*`). */
interface NappletNotifyGateway {
    /**
     * Returns the new notification's id, which dismiss later takes.
     */
    suspend fun create(
        app: NappletIdentity,
        title: String,
        body: String,
    ): String

    suspend fun list(app: NappletIdentity): List<NappletNotification>

    suspend fun dismiss(
        app: NappletIdentity,
        id: String,
    )
}

/** The signed-in user's follow list for `common.follows`. */
fun interface NappletCommonGateway {
    /**
     * May return null, which act turns into an empty follow list.
     */
    fun followList(): Event?
}

/** The account's wallet for `value.payInvoice`: the payment's preimage, or a failure. */
fun interface NappletWalletGateway {
    /**
     * A success may carry a null preimage; a failure's message becomes the Failed reply, or
     * "payment failed" when it has none.
     */
    suspend fun payInvoice(invoice: String): Result<String?>
}

/** What a resource fetch brought back: the bytes and their type, or why not. */
sealed interface NappletResourceResult {
    /**
     * Becomes a Bytes reply with the same bytes and content type.
     */
    data class Fetched(
        val bytes: ByteArray,
        val contentType: String,
    ) : NappletResourceResult

    /**
     * Becomes a ResourceFailure reply; message is optional.
     */
    data class Failed(
        val error: String,
        val message: String? = null,
    ) : NappletResourceResult
}

/** Fetches a URL for the napplet at `coordinate` (`resource.*`). */
fun interface NappletResourceGateway {
    /**
     * Receives the requesting napplet's coordinate along with the URL.
     */
    suspend fun fetch(
        url: String,
        coordinate: String,
    ): NappletResourceResult
}

/** Uploads a napplet's blob to the account's media server (`upload.*`). */
interface NappletUploadGateway {
    /**
     * Reported by upload info as the size limit; act reports 0 when there is no upload gateway.
     */
    val maxBytes: Long

    /**
     * Its result is the reply, sent back as it is.
     */
    suspend fun upload(
        bytes: ByteArray,
        contentType: String,
    ): NappletResponse.Uploaded
}

/** How often each app had the signer encrypt or decrypt for a peer lately; the signer prompt shows it. */
class NappletRecentEncryptions {
    /**
     * Keyed by coordinate and peer joined with "|"; the map is concurrent, and merge updates a
     * count atomically.
     */
    private val counts = ConcurrentHashMap<String, Int>()

    fun record(
        coordinate: String,
        peer: String,
    ) {
        // The first call for a pair stores 1 and each later one adds 1; e.g. three encryptions to
        // one peer give 3.
        counts.merge("$coordinate|$peer", 1, Int::plus)
    }

    /**
     * A pair never recorded counts 0.
     */
    fun count(
        coordinate: String,
        peer: String,
    ): Int = counts["$coordinate|$peer"] ?: 0
}

/**
 * Acts on a napplet's requests for one account: checks that the napplet declared the capability,
 * asks the permission ledger and, without a kept answer, the user; requests that use the key go
 * through the signer ledger and the signer prompt instead, whose "always" answers are kept.
 * Events signed for napplets carry no client tag ([signer] is handed in that way).
 */
class NappletBroker(
    private val signer: NostrSigner,
    private val permissionLedger: NappletPermissionLedger,
    private val consentPrompt: NappletConsentPrompt,
    private val relays: NappletRelayGateway,
    private val storage: NappletStorage,
    private val identity: NappletIdentityGateway? = null,
    private val theme: NappletThemeGateway? = null,
    private val notify: NappletNotifyGateway? = null,
    private val signerLedger: NostrSignerPermissionLedger? = null,
    private val connectPrompt: NostrConnectPrompt? = null,
    private val signerConsentPrompt: NostrSignerConsentPrompt? = null,
    private val common: NappletCommonGateway? = null,
    private val wallet: NappletWalletGateway? = null,
    private val resources: NappletResourceGateway? = null,
    private val upload: NappletUploadGateway? = null,
    private val outbox: NappletOutboxGateway? = null,
    private val recentEncryptions: NappletRecentEncryptions? = null,
) {
    /** Apps that answered the connect prompt in this run. */
    private val connected = ConcurrentHashMap.newKeySet<String>()

    /** The napplet's first request asks the user to connect it; a cancel refuses everything until it asks again. */
    private suspend fun ensureConnected(
        app: NappletIdentity,
        declared: Set<NappletCapability>,
    ): Boolean {
        // Without a connect prompt every app counts as connected.
        val prompt = connectPrompt ?: return true
        // Already approved by this broker: no second prompt.
        if (app.coordinate in connected) return true
        // Only Approved is remembered; any other answer returns false, and the next consent-asking
        // request prompts again.
        return (prompt.request(app, declared) == AppConnectResult.Approved).also { if (it) connected.add(app.coordinate) }
    }

    suspend fun handle(
        app: NappletIdentity,
        declared: Set<NappletCapability>,
        request: NappletRequest,
    ): NappletResponse {
        // A denial is the reply as it is, and act never runs.
        admit(app, declared, request)?.let { return it }
        // Any throwable from act becomes a Failed reply with its message, or with the class's
        // simple name when there is no message, so nothing thrown there reaches the caller.
        return runCatching { act(app, request) }.getOrElse { NappletResponse.Failed(it.message ?: it::class.simpleName.orEmpty()) }
    }

    /** Null when [request] may run: declared, connected and allowed (asking the user where no answer is kept); else why not. */
    suspend fun admit(
        app: NappletIdentity,
        declared: Set<NappletCapability>,
        request: NappletRequest,
    ): NappletResponse.Denied? {
        // The capability comes from the request itself, not from the caller.
        val capability = request.capability
        // Checked first, so an undeclared request is refused without any prompt.
        if (capability !in declared) return NappletResponse.Denied(capability, "The napplet did not declare ${capability.wire}")
        // Requests that ask no consent skip the connect prompt and both ledgers.
        if (!request.asksConsent) return null
        // Connect is asked before any per-capability prompt.
        if (!ensureConnected(app, declared)) return NappletResponse.Denied(capability, "The app is not connected")
        return gate(app, capability, request)
    }

    private suspend fun gate(
        app: NappletIdentity,
        capability: NappletCapability,
        request: NappletRequest,
    ): NappletResponse.Denied? {
        // A kept DENY wins over everything, the signer path below included.
        val decision = permissionLedger.decide(app, capability)
        if (decision == PermissionDecision.DENY) return NappletResponse.Denied(capability, "Denied before")
        // Non-null only for requests that use the key.
        val op = request.toSignerOp()
        val signerPrompt = signerConsentPrompt
        // With no signer prompt, key-using requests fall back to the capability ledger and the
        // consent prompt below.
        if (op != null && signerPrompt != null) {
            // Requests that use the key ask about the signer operation itself, once per kind
            // unless the user answers "always".
            val narrow = request.toNarrowSignerOp()
            // The narrow operation is looked up first, with the broad one as its coarse fallback;
            // a kept signer answer skips the prompt. With no signerLedger nothing is kept or
            // recorded.
            val kept = signerLedger?.decide(app.coordinate, narrow ?: op, coarse = op)
            // Only a fresh prompt answer is recorded; a kept answer is reused without recording it
            // again.
            val grant = kept ?: signerPrompt.request(app, narrow ?: op, request).also { signerLedger?.record(app.coordinate, narrow ?: op, it) }
            // A DenyAlways grant reads as "Denied before", any other refusal as a user denial; a
            // kept ALLOW in the capability ledger does not skip this path.
            return if (grant.allows) null else NappletResponse.Denied(capability, if (grant == SignerOpGrant.DenyAlways) "Denied before" else "The user denied it")
        }
        // Reached only off the signer path: a kept ALLOW runs without asking.
        if (decision == PermissionDecision.ALLOW) return null
        // No kept answer here, so the user is asked.
        val grant = consentPrompt.request(app, capability, request)
        // Every answer goes to the ledger, denials included.
        permissionLedger.record(app, capability, grant)
        // Only the three ALLOW states admit the request.
        return when (grant) {
            // Any other grant state is a refusal.
            GrantState.ALLOW_ONCE, GrantState.ALLOW_SESSION, GrantState.ALLOW_ALWAYS -> null
            else -> NappletResponse.Denied(capability, "The user denied it")
        }
    }

    /**
     * Runs a request that has already been admitted. Storage is always addressed by the app's own
     * coordinate, so a request cannot name another napplet's keys.
     */
    private suspend fun act(
        app: NappletIdentity,
        request: NappletRequest,
    ): NappletResponse =
        when (request) {
            // Returns the signer's own public key.
            NappletRequest.GetPublicKey -> NappletResponse.PublicKey(signer.pubKey)
            is NappletRequest.IdentityRead ->
                identity?.let { NappletResponse.Text(it.read(request.method, request.argument.orEmpty())) }
                    ?: NappletResponse.Unsupported("identity.${request.method}")
            is NappletRequest.SignEvent ->
                NappletResponse.Json(signer.sign<Event>(request.createdAt, request.kind, request.tags, request.content).toJson())
            is NappletRequest.Publish -> {
                // Publish signs with the current time, unlike SignEvent above, which uses the
                // napplet's own createdAt.
                val event = signer.sign<Event>(TimeUtils.now(), request.kind, request.tags, request.content)
                // The reply carries the signed event and the relays that publish reported.
                NappletResponse.Published(event, relays.publish(event))
            }
            is NappletRequest.QueryEvents -> NappletResponse.Events(relays.query(request.filters))
            is NappletRequest.Subscribe -> NappletResponse.Subscribed
            is NappletRequest.StorageGet -> NappletResponse.StorageValue(storage.get(app.coordinate, request.key))
            is NappletRequest.StorageSet -> storage.set(app.coordinate, request.key, request.value).let { NappletResponse.Done }
            is NappletRequest.StorageRemove -> storage.remove(app.coordinate, request.key).let { NappletResponse.Done }
            is NappletRequest.StorageKeys -> NappletResponse.Strings(storage.keys(app.coordinate))
            // theme.get answers Unsupported when there is no theme gateway.
            NappletRequest.ThemeGet -> theme?.current()?.let { NappletResponse.Theme(it.background, it.text, it.primary) } ?: NappletResponse.Unsupported("theme.get")
            is NappletRequest.NotifyCreate -> notify?.let { NappletResponse.NotifyCreated(it.create(app, request.title, request.body)) } ?: NappletResponse.Unsupported("notify.create")
            // The list holds only what the gateway returns for this app.
            NappletRequest.NotifyList -> notify?.let { NappletResponse.NotifyListed(it.list(app)) } ?: NappletResponse.Unsupported("notify.list")
            is NappletRequest.NotifyDismiss -> notify?.let { it.dismiss(app, request.id); NappletResponse.Done } ?: NappletResponse.Unsupported("notify.dismiss")
            is NappletRequest.Nip44Encrypt ->
                NappletResponse.Text(signer.nip44Encrypt(request.plaintext, request.peer)).also { recentEncryptions?.record(app.coordinate, request.peer) }
            is NappletRequest.Nip44Decrypt ->
                NappletResponse.Text(signer.nip44Decrypt(request.ciphertext, request.peer)).also { recentEncryptions?.record(app.coordinate, request.peer) }
            is NappletRequest.PayInvoice ->
                wallet?.payInvoice(request.invoice)?.fold({ NappletResponse.Paid(it) }, { NappletResponse.Failed(it.message ?: "payment failed") })
                    ?: NappletResponse.Unsupported("value.payInvoice")
            is NappletRequest.ResourceBytes ->
                when (val got = resources?.fetch(request.url, app.coordinate)) {
                    // Without a resource gateway the answer is Unsupported; a gateway failure
                    // keeps its error code and message.
                    null -> NappletResponse.Unsupported("resource.bytes")
                    is NappletResourceResult.Fetched -> NappletResponse.Bytes(got.bytes, got.contentType)
                    is NappletResourceResult.Failed -> NappletResponse.ResourceFailure(got.error, got.message)
                }
            is NappletRequest.UploadBlob -> upload?.upload(request.bytes, request.contentType) ?: NappletResponse.Unsupported("upload.blob")
            // Always answered: without an upload gateway it reports unavailable with a limit of 0.
            NappletRequest.UploadInfo -> NappletResponse.UploadInfo(upload != null, upload?.maxBytes ?: 0L)
            is NappletRequest.OutboxPublish ->
                outbox?.let { gateway ->
                    val event = signer.sign<Event>(TimeUtils.now(), request.template.kind, request.template.tags, request.template.content)
                    // The gateway decides where the event goes and reports a result per normalized
                    // relay URL.
                    val delivery = gateway.publish(event, request.toOutbox, request.toInboxes, request.relays)
                    // Success means at least one relay accepted; e.g. {a: false, b: true} reports
                    // true. The relay keys become plain URL strings for the reply.
                    NappletResponse.OutboxPublished(delivery.relays.values.any { it }, event, delivery.relays.mapKeys { it.key.url })
                } ?: NappletResponse.Unsupported("outbox.publish")
            is NappletRequest.OutboxQuery ->
                outbox?.query(request.filters, request.authors, request.relays, request.timeoutMs)?.let { NappletResponse.OutboxEvents(it.events, it.incomplete) }
                    ?: NappletResponse.Unsupported("outbox.query")
            is NappletRequest.OutboxGetEvent ->
                outbox?.getEvent(request.eventId, request.author, request.relays, request.timeoutMs)?.let { NappletResponse.OutboxFound(it.events.firstOrNull(), it.incomplete) }
                    ?: NappletResponse.Unsupported("outbox.getEvent")
            is NappletRequest.OutboxResolveRelays -> outbox?.let { NappletResponse.OutboxPlan(it.plan(request.authors, request.write)) } ?: NappletResponse.Unsupported("outbox.resolveRelays")
            // Keeps only p tags that have a value and returns their second entries; e.g.
            // [["p","k1"],["t","x"],["p"]] gives ["k1"]. With no gateway or no follow list the
            // result is empty.
            NappletRequest.CommonFollows ->
                NappletResponse.CommonFollowList(common?.followList()?.tags?.filter { it.size >= 2 && it[0] == "p" }?.map { it[1] }.orEmpty())
            else -> NappletResponse.Unsupported(request::class.simpleName.orEmpty())
        }
}
