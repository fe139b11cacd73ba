/*
 * Two enums: how long a user's answer holds, and the verdict looked up before the host acts.
 */
package com.bririria.amethyst.commons.napplet.permissions

/** The user's answer to a capability prompt, and how long it holds. */
enum class GrantState {
    ASK,
    ALLOW_ONCE,
    ALLOW_SESSION,
    ALLOW_ALWAYS,
    DENY,
}

/** What the ledger says about a capability before the host acts. */
enum class PermissionDecision {
    ALLOW,
    ASK,
    DENY,
}
