/*
 * The three ways revoking an invite link can end, with success first.
 */
package com.bririria.amethyst.commons.model

/** How revoking an invite link ended. */
enum class ConcordRevokeResult {
    REVOKED,

    /** The user holds no such link. */
    NOT_FOUND,

    /** No relay took the revocation. */
    NOT_REACHABLE,
}
