package com.bririria.amethyst.commons.napplet.permissions

import com.bririria.amethyst.commons.napplet.NappletCapability
import com.bririria.amethyst.commons.napplet.NappletIdentity
import com.bririria.amethyst.commons.util.KmpLock

/**
 * Permission ledger that combines persisted answers with session answers.
 *
 * It handles two time horizons:
 *
 * - **Persistent answers** (`ALLOW_ALWAYS` / `DENY`) are read from and persisted
 *   through a [NappletPermissionStore].
 * - **Session answers** (`ALLOW_SESSION`) are kept only here and are wiped by
 *   [endSession].
 *
 * `ALLOW_ONCE` is intentionally never stored.
 *
 * Any capability without a persisted or session `ALLOW_*` answer is decided
 * as [PermissionDecision.ASK].
 *
 * Thread-safe for KMP — uses [com.bririria.amethyst.commons.util.KmpLock]
 * rather than coroutine Mutex, so non-suspending callers can safely use
 * [endSession].
 */
class NappletPermissionLedger private constructor(
    private val store: NappletPermissionStore,
    /**
     * Returns the current account pubkey at call time. Lazily resolved
     * so a ledger constructed before the user logs in still tracks the
     * (possibly changed) account on every lookup.
     *
     * Used to namespace session grants — without this, switching
     * accounts within one process would leak the previous account's
     * `ALLOW_SESSION` answers into the new account's lookup.
     */
    private val accountPubKey: () -> String,
    private val lock: KmpLock,
    private val session: MutableMap<String, MutableMap<NappletCapability, GrantState>>,
) {
    /**
     * Convenience constructor with a caller-supplied account pubkey
     * resolver; defaults to `{ "" }` for a single-account view.
     */
    constructor(
        store: NappletPermissionStore,
        accountPubKey: () -> String = { "" },
    ) : this(
        store = store,
        accountPubKey = accountPubKey,
        lock = KmpLock(),
        session = mutableMapOf(),
    )

    /**
     * Account-scoped view over this ledger. Derives a sibling
     * [NappletPermissionLedger] that shares the same lock and `session`
     * map, uses `store.forAccount(pubKey)` for persistent answers, and
     * keys session grants by `pubKey + "\u0000" + identity.coordinate`.
     *
     * The same napplet under two different accounts therefore has
     * disjoint session-grant history.
     *
     * `ALLOW_ALWAYS` / `DENY` are delegated through `store.forAccount`;
     * a store is free to partition them per-account at its own boundary.
     *
     * Use as:
     * ```kotlin
     * val ledger = baseLedger.forAccount(account.signer.pubKey)
     * ```
     */
    fun forAccount(pubKey: String): NappletPermissionLedger =
        NappletPermissionLedger(
            store = store.forAccount(pubKey),
            accountPubKey = { pubKey },
            lock = lock,
            session = session,
        )

    /**
     * The NUL separator keeps pubkey "ab" with coordinate "c" apart from pubkey "a" with
     * coordinate "bc".
     */
    private fun sessionKey(identity: NappletIdentity): String = "${accountPubKey()}\u0000${identity.coordinate}"

    suspend fun decide(
        identity: NappletIdentity,
        capability: NappletCapability,
    ): PermissionDecision {
        // The persisted answer is checked first, so a persisted DENY wins over any ALLOW_SESSION.
        // The store call stays outside the lock.
        val persistent = store.load(identity.coordinate)[capability]
        if (persistent == GrantState.DENY) return PermissionDecision.DENY
        if (persistent == GrantState.ALLOW_ALWAYS) return PermissionDecision.ALLOW

        val sessionState =
            lock.withLock {
                session[sessionKey(identity)]?.get(capability)
            }
        // No session entry, or any state other than ALLOW_SESSION, gives ASK.
        return when (sessionState) {
            GrantState.ALLOW_SESSION -> PermissionDecision.ALLOW
            else -> PermissionDecision.ASK
        }
    }

    suspend fun record(
        identity: NappletIdentity,
        capability: NappletCapability,
        grant: GrantState,
    ) {
        when (grant) {
            GrantState.ALLOW_SESSION -> {
                // Session writes take the shared lock, because sibling ledgers from forAccount use
                // the same map.
                lock.withLock {
                    val e = session.getOrPut(sessionKey(identity)) { mutableMapOf() }
                    e[capability] = grant
                }
            }
            GrantState.ALLOW_ALWAYS, GrantState.DENY -> {
                // Escalate: clear session-scoped answer so the persistent one wins cleanly.
                lock.withLock {
                    // Otherwise a leftover ALLOW_SESSION would turn back into ALLOW once the
                    // persisted answer is removed from the store.
                    session[sessionKey(identity)]?.remove(capability)
                }
                store.store(identity.coordinate, capability, grant)
            }
            // ALLOW_ONCE / ASK are intentionally not persisted — see class KDoc.
            else -> Unit
        }
    }

    /** Enumerate every persisted (always/never) grant. */
    suspend fun allPersistedGrants(): Map<String, Map<NappletCapability, GrantState>> = store.all()

    suspend fun revoke(
        identity: NappletIdentity,
        capability: NappletCapability,
    ) {
        // Clears both the session answer and the persisted answer, so decide returns ASK
        // afterwards.
        lock.withLock {
            session[sessionKey(identity)]?.remove(capability)
        }
        store.remove(identity.coordinate, capability)
    }

    suspend fun revokeAll(identity: NappletIdentity) {
        lock.withLock {
            // Removes only this account's session entry for the napplet. Other accounts keep their
            // session grants.
            session.remove(sessionKey(identity))
        }
        store.clear(identity.coordinate)
    }

    /** Wipe every session-scoped grant. */
    fun endSession() {
        lock.withLock {
            // Clears every account's session grants, because ledgers from forAccount share this
            // map.
            session.clear()
        }
    }
}
