package com.bririria.amethyst.commons.connectedApps.signers

/** What the signer ledger keeps for one app: op key (`sign:1`, `decrypt`, …) → allowed. */
data class AppSignerPolicy(
    val grants: Map<String, Boolean>,
)
