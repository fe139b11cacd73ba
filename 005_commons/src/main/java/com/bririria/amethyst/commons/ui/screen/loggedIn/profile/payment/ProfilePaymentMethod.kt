/*
 * Lists the payment methods and decides which ones a profile offers from its metadata and nutzap
 * info.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.profile.payment

import com.bririria.quartz.experimental.clink.pointers.NOffer
import com.bririria.quartz.nip01Core.metadata.UserMetadata
import com.bririria.quartz.nip61Nutzaps.NutzapInfoEvent

/** The ways a profile takes payments. */
enum class ProfilePaymentMethod(
    val label: String,
) {
    /**
     * offeredBy adds methods in this declaration order, and the Pay sheet selects the first one by
     * default; label is the chip text.
     */
    LIGHTNING("Lightning"),
    CLINK("CLINK offer"),
    ONCHAIN("On-chain"),
    CASHU("Cashu nutzap"),
    ;

    companion object {
        /**
         * The methods a profile offers: a lightning address (`lud16`/`lud06`), a CLINK offer (`noffer`)
         * and a Bitcoin address (`bitcoin`) in its metadata, and a kind-10019 nutzap info event.
         */
        fun offeredBy(
            metadata: UserMetadata?,
            nutzapInfo: NutzapInfoEvent?,
        ): List<ProfilePaymentMethod> =
            buildList {
                if (metadata?.lnAddress() != null) add(LIGHTNING)
                // An noffer that fails to parse offers nothing, so CLINK appears only for an offer
                // the sheet can parse again.
                if (metadata?.noffer?.let(NOffer::parse) != null) add(CLINK)
                if (metadata?.bitcoin != null) add(ONCHAIN)
                // A nutzap info event that names no mints offers nothing.
                if (nutzapInfo != null && nutzapInfo.mints().isNotEmpty()) add(CASHU)
            }
    }
}
