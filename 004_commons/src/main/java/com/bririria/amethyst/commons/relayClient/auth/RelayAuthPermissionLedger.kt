/*
 * Gates NIP-42 log-ins per relay. A decision kept in the store says whether to answer a relay's
 * challenge, and an in-memory set tracks which relays were answered during this run. setDecision
 * and removeDecision write the store first and call onChange only after that, so whatever onChange
 * starts already reads the new decision.
 */
package com.bririria.amethyst.commons.relayClient.auth

import com.bririria.amethyst.commons.relayauth.AuthPurposeKind
import com.bririria.amethyst.commons.relayauth.RelayAuthDecision
import com.bririria.amethyst.commons.relayauth.RelayAuthPermissionStore
import com.bririria.quartz.utils.TimeUtils
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Decides whether the client answers a relay's NIP-42 challenge: a relay the user blocked is never
 * logged in to; any other is, and the log-in is noted in the [store] (recent log-ins) and in
 * [sessions] (the relays logged in to since the app started). [onChange] runs after a relay's
 * decision changed, so the client can reconnect and follow it at once.
 */
class RelayAuthPermissionLedger(
    val store: RelayAuthPermissionStore,
    var onChange: (url: String) -> Unit = {},
) {
    // Kept only in memory and starts empty on each run, unlike the store.
    private val _sessions = MutableStateFlow<Set<String>>(emptySet())
    val sessions: StateFlow<Set<String>> = _sessions

    suspend fun setDecision(
        url: String,
        decision: RelayAuthDecision,
    ) {
        store.setDecision(url, decision)
        // A block also drops the relay from sessions, so it stops being listed as logged in.
        // Removing a decision leaves sessions as they are.
        if (decision == RelayAuthDecision.BLOCK) forgetSession(url)
        onChange(url)
    }

    suspend fun removeDecision(url: String) {
        store.removeDecision(url)
        onChange(url)
    }

    fun forgetSession(url: String) = _sessions.update { it - url }

    /** Whether to log in to [url]; when yes, the log-in and its [purposes] are recorded. */
    suspend fun shouldAuthenticate(
        url: String,
        purposes: Map<AuthPurposeKind, Set<String>>,
    ): Boolean {
        // A relay with no decision at all (null) counts as allowed, so an unknown relay is logged
        // in to and recorded.
        if (store.decision(url) == RelayAuthDecision.BLOCK) return false
        store.recordUse(url, TimeUtils.now(), purposes)
        _sessions.update { it + url }
        return true
    }
}
