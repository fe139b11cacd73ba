/*
 * Picks the membership control for a relay from the user's role flags: nothing, a Leave button, or
 * an invite code field with a Join button. The caller owns the invite code text and the isJoining
 * flag, and it receives the join, leave and text-change events.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.relays.nip43

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * What the user can do about their membership of a relay: the owner has nothing to do, a member
 * or admin may ask to leave, anyone else enters an optional [inviteCode] and asks to join. Both
 * requests are disabled while one [isJoining] is on its way.
 */
@Composable
fun MembershipActions(
    isMember: Boolean,
    isAdmin: Boolean,
    isOwner: Boolean,
    isJoining: Boolean,
    inviteCode: String,
    onInviteCodeChange: (String) -> Unit,
    onJoin: () -> Unit,
    onLeave: () -> Unit,
    modifier: Modifier = Modifier,
) {
    when {
        // Owner is checked first, so an owner who is also marked member or admin gets no control.
        isOwner -> Unit
        // Admins count as members here. Leave is disabled while isJoining is true.
        isMember || isAdmin ->
            OutlinedButton(
                onClick = onLeave,
                enabled = !isJoining,
                modifier = modifier,
                content = ComposableSingletons.outlinedButtonLeaveContent,
            )
        else ->
            Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The invite code field is also locked during a join, so the code can't change
                // while a request is running.
                OutlinedTextField(
                    value = inviteCode,
                    onValueChange = onInviteCodeChange,
                    label = ComposableSingletons.inviteCodeText,
                    singleLine = true,
                    enabled = !isJoining,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Join stays enabled even with an empty invite code.
                Button(
                    onClick = onJoin,
                    enabled = !isJoining,
                    content = ComposableSingletons.buttonJoinContent,
                )
            }
    }
}
