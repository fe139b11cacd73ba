/*
 * Exercises two permission ledgers. The napplet capability ledger is in memory, with one view per
 * account and session-scoped answers. The signer operation ledger is saved to a JSON file and
 * keyed by a coordinate string. The first test walks one app through once, session, deny and
 * revoke answers. The second writes answers, reopens a new ledger on the same file, and checks
 * which answers were kept.
 */
package com.bririria.amethyst.commons.napplet

import com.bririria.amethyst.commons.connectedApps.signers.NostrSignerOp
import com.bririria.amethyst.commons.connectedApps.signers.NostrSignerPermissionLedger
import com.bririria.amethyst.commons.connectedApps.signers.NostrSignerPermissionStore
import com.bririria.amethyst.commons.connectedApps.signers.SignerOpGrant
import com.bririria.amethyst.commons.napplet.permissions.GrantState
import com.bririria.amethyst.commons.napplet.permissions.InMemoryNappletPermissionStore
import com.bririria.amethyst.commons.napplet.permissions.NappletPermissionLedger
import com.bririria.amethyst.commons.napplet.permissions.PermissionDecision
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class NappletLedgerTest {
    private val app = NappletIdentity(authorPubKey = "a".repeat(64), identifier = "notes")

    @Test
    fun capabilityAnswersHoldForTheirHorizonAndPerAccount(): Unit =
        runBlocking {
            // `base` holds the shared store; each `forAccount` view reads and writes only that
            // account's answers, and `endSession` is called on `base`.
            val base = NappletPermissionLedger(InMemoryNappletPermissionStore())
            val alice = base.forAccount("alice")
            assertEquals(PermissionDecision.ASK, alice.decide(app, NappletCapability.RELAY))
            alice.record(app, NappletCapability.RELAY, GrantState.ALLOW_ONCE)
            // An ALLOW_ONCE answer is not remembered, so the next decision asks again.
            assertEquals(PermissionDecision.ASK, alice.decide(app, NappletCapability.RELAY))
            alice.record(app, NappletCapability.RELAY, GrantState.ALLOW_SESSION)
            assertEquals(PermissionDecision.ALLOW, alice.decide(app, NappletCapability.RELAY))
            // Alice's session grant does not carry over to bob's view of the same store.
            assertEquals(PermissionDecision.ASK, base.forAccount("bob").decide(app, NappletCapability.RELAY))
            base.endSession()
            // Ending the session through `base` also clears alice's session grant.
            assertEquals(PermissionDecision.ASK, alice.decide(app, NappletCapability.RELAY))
            alice.record(app, NappletCapability.SIGNER, GrantState.DENY)
            alice.record(app, NappletCapability.SIGNER, GrantState.ALLOW_SESSION)
            // The earlier DENY still wins over the later ALLOW_SESSION for the same capability.
            assertEquals(PermissionDecision.DENY, alice.decide(app, NappletCapability.SIGNER))
            // Revoking removes the stored deny, so the decision goes back to ASK rather than
            // staying at DENY.
            alice.revoke(app, NappletCapability.SIGNER)
            assertEquals(PermissionDecision.ASK, alice.decide(app, NappletCapability.SIGNER))
        }

    @Test
    fun signerAlwaysAnswersAreKeptAcrossStartsAndRevoked() {
        // A fresh temp directory per run means the file does not exist when the first ledger opens
        // it.
        val file = Files.createTempDirectory("ledger").resolve("signer_permissions.json").toFile()
        val ledger = NostrSignerPermissionLedger(NostrSignerPermissionStore(file))
        ledger.record("35129:a:notes", NostrSignerOp.SignKind(1), SignerOpGrant.AllowOnce)
        // AllowOnce is not stored, so `decide` returns null, meaning no stored answer.
        assertNull(ledger.decide("35129:a:notes", NostrSignerOp.SignKind(1)))
        ledger.record("35129:a:notes", NostrSignerOp.SignKind(1), SignerOpGrant.AllowAlways)
        ledger.record("35129:a:notes", NostrSignerOp.Decrypt, SignerOpGrant.DenyAlways)

        // A second ledger on the same file sees only what the first one wrote to disk.
        val again = NostrSignerPermissionLedger(NostrSignerPermissionStore(file))
        assertEquals(SignerOpGrant.AllowAlways, again.decide("35129:a:notes", NostrSignerOp.SignKind(1)))
        // A grant for kind 1 says nothing about kind 7.
        assertNull(again.decide("35129:a:notes", NostrSignerOp.SignKind(7)))
        // DecryptFrom("b") has no entry of its own, so the answer comes from the coarse Decrypt
        // entry passed in.
        assertEquals(SignerOpGrant.DenyAlways, again.decide("35129:a:notes", NostrSignerOp.DecryptFrom("b"), coarse = NostrSignerOp.Decrypt))
        // Revocation takes the operation's key string; "sign:1" is the key that SignKind(1) was
        // stored under.
        again.revoke("35129:a:notes", "sign:1")
        assertNull(again.decide("35129:a:notes", NostrSignerOp.SignKind(1)))
        again.revokeAll("35129:a:notes")
        // A third ledger reading the file finds no apps, so `revokeAll` was written to disk as
        // well.
        assertEquals(emptyMap(), NostrSignerPermissionLedger(NostrSignerPermissionStore(file)).apps())
    }
}
