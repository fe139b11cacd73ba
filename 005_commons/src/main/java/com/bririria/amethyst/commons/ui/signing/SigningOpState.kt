package com.bririria.amethyst.commons.ui.signing

import androidx.compose.runtime.Immutable

/** Where a signing operation stands, as the [SigningStatusBar] shows it. */
@Immutable
sealed interface SigningOpState {
    /** Nothing is being signed. */
    data object Idle : SigningOpState

    /** Waiting for the signer to answer. */
    data object Pending : SigningOpState

    /** Signing a batch: [current] of [total] done, under an optional [label]. */
    data class Progress(
        val current: Int,
        val total: Int,
        val label: String? = null,
    ) : SigningOpState

    /** The signer failed or refused, with the [message] to show. */
    data class Error(
        val message: String,
    ) : SigningOpState
}
