package com.bririria.amethyst.commons.connectedApps.consent

import com.bririria.amethyst.commons.connectedApps.signers.NostrSignerOp
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.utils.TimeUtils

/** Everything the sheet needs to render. One instance per in-flight request. */
data class SignerConsentInfo(
    /** Title of the applet asking. */
    val appletTitle: String,
    /** The `kind:pk:id` coordinate of the prompting applet, so
     * decisions can be attributed to the container that issued the
     * request. */
    val coordinate: String,
    /** High-level op being requested. */
    val op: NostrSignerOp,
    /** Human-readable summary, e.g. "Sign a Note (kind 1)". */
    val operationSummary: String,
    /** A short preview of what's being signed. */
    val contentPreview: String,
    /** Non-Event params, pretty-printed. */
    val rawData: String = "",
    /** App's icon URL, if known. */
    val iconUrl: String? = null,
    /** Display name the user is signing as. */
    val accountName: String? = null,
    /** Picture URL for the account, if known. */
    val accountPicture: String? = null,
    /** Pubkey of the signing account. */
    val accountPubKey: String? = null,
    /** The unsigned event the user is being asked to sign, if the
     * caller had it. Null otherwise; the sheet then relies on
     * [contentPreview]. */
    val previewTemplate: EventTemplate<Event>? = null,
    /** When the requested op targets a specific counterparty, its
     * display name, picture and pubkey. */
    val counterpartyName: String? = null,
    val counterpartyPicture: String? = null,
    val counterpartyPubKey: String? = null,
    // Remember-scope choice: the wider option is only offered when
    // [narrowOp] is non-null.

    /** The next-wider candidate scope the user can promote the
     * decision to. Null means no wider scope exists. */
    val narrowOp: NostrSignerOp? = null,
    /** Pre-formatted label for the next-wider option, e.g.
     * "SIGN_EVENT (kind 7111)" or "SIGN_EVENT (any kind)". */
    val narrowOpLabel: String? = null,
    /** Pre-formatted label for "remember this exact scope". */
    val rememberedOpLabel: String? = null,

    // Change notice against a previously remembered grant.

    /** Human-readable summary of what's different from the
     * remembered grant. Null = no banner. */
    val changeSummary: String? = null,
    /** True when the change warrants a prominent warning; false for
     * the softer informational variant. */
    val changeIsWarning: Boolean = false,

    /** Wall-clock millis at which the request was created. Defaults
     * to now. */
    val requestedAtMillis: Long = TimeUtils.nowMillis(),
)
