package com.bririria.amethyst.commons.napplet

import com.bririria.amethyst.commons.connectedApps.consent.ConsentQueue
import com.bririria.amethyst.commons.connectedApps.consent.SignerConsentInfo
import com.bririria.amethyst.commons.connectedApps.signers.AppConnectResult
import com.bririria.amethyst.commons.connectedApps.signers.SignerOpGrant
import com.bririria.amethyst.commons.napplet.permissions.GrantState
import com.bririria.amethyst.commons.napplet.ui.NappletCapabilityInfo
import com.bririria.amethyst.commons.napplet.ui.NappletConnectInfo

/** The prompts a napplet's requests raise; each suspends until the user answers. */
interface NappletPrompts {
    suspend fun capability(
        app: NappletIdentity,
        info: NappletCapabilityInfo,
    ): GrantState

    suspend fun connect(
        app: NappletIdentity,
        info: NappletConnectInfo,
    ): AppConnectResult

    suspend fun signerOp(
        app: NappletIdentity,
        info: SignerConsentInfo,
    ): SignerOpGrant
}

/** The prompts as queues the UI shows one at a time; an unanswered (dismissed) prompt asks again next time, denies now. */
class NappletPromptQueues : NappletPrompts {
    val capabilities = ConsentQueue<NappletCapabilityInfo, GrantState>(GrantState.ASK)
    val connects = ConsentQueue<NappletConnectInfo, AppConnectResult>(AppConnectResult.Cancelled)
    val signerOps = ConsentQueue<SignerConsentInfo, SignerOpGrant>(SignerOpGrant.DenyOnce)

    override suspend fun capability(
        app: NappletIdentity,
        info: NappletCapabilityInfo,
    ) = capabilities.ask(info, app.coordinate)

    override suspend fun connect(
        app: NappletIdentity,
        info: NappletConnectInfo,
    ) = connects.ask(info, app.coordinate)

    override suspend fun signerOp(
        app: NappletIdentity,
        info: SignerConsentInfo,
    ) = signerOps.ask(info, app.coordinate)

    /** Dismisses every prompt of [coordinate] (its last window closed). */
    fun dismissApp(coordinate: String) {
        capabilities.dismissApp(coordinate)
        connects.dismissApp(coordinate)
        signerOps.dismissApp(coordinate)
    }
}
