package com.bririria.amethyst.commons.viewmodels

import androidx.compose.runtime.Immutable
import com.bririria.amethyst.commons.wot.onboarding.TrustProviderException
import com.bririria.amethyst.commons.wot.onboarding.TrustProviderOnboardingStep

/**
 * UI state machine for a third-party WoT onboarding flow. Screens can act on
 * `Failed.reason`.
 */
@Immutable
sealed interface WebOfTrustSetup {
    /** Not onboarding. */
    data object Idle : WebOfTrustSetup

    /** An onboarding run for [providerId] is in flight at [step]. */
    data class Running(
        val providerId: String,
        val step: TrustProviderOnboardingStep,
    ) : WebOfTrustSetup

    /** Onboarding has succeeded and the configuration is being persisted. */
    data class Saving(
        val providerId: String,
    ) : WebOfTrustSetup

    /**
     * Onboarding or persistence failed. [reason] is the structured kind so
     * screens can branch; [message] is a human-readable line for display.
     */
    data class Failed(
        val providerId: String,
        val reason: TrustProviderException.Reason?,
        val message: String,
    ) : WebOfTrustSetup
}
