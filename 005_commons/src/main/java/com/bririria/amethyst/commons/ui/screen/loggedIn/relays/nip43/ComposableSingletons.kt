/*
 * Supplies ready-made composable lambdas for the relay members screen: a back-arrow icon, an
 * invite-code label, the contents of the join and leave buttons, and four fixed MembershipActions
 * setups. Each is a val created once with the object, so every caller gets the same lambda
 * instance. The four MembershipActions setups differ only in their role and joining flags.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.relays.nip43

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.relay_members_invite_code
import com.bririria.amethyst.commons.resources.relay_members_request_join
import com.bririria.amethyst.commons.resources.relay_members_request_leave
import com.bririria.amethyst.commons.ui.stringRes

// Shared composable lambdas used by the relay members screen.
object ComposableSingletons {
    /**
     * A null content description marks the icon as decorative, so screen readers skip it and rely
     * on the surrounding control for a label.
     */
    internal val arrowBackIcon: @Composable () -> Unit =
        @Composable {
            Icon(
                symbol = MaterialSymbols.AutoMirrored.ArrowBack,
                contentDescription = null,
            )
        }

    internal val inviteCodeText: @Composable () -> Unit =
        @Composable {
            Text(stringRes(Res.string.relay_members_invite_code))
        }

    /**
     * The RowScope receiver means this can only run inside a row-based slot, such as a button's
     * content. It lays out an 18dp icon, a 4dp gap and the leave label side by side.
     */
    internal val outlinedButtonLeaveContent: @Composable RowScope.() -> Unit =
        @Composable {
            Icon(
                symbol = MaterialSymbols.AutoMirrored.ExitToApp,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )
            Spacer(Modifier.width(4.dp))
            Text(stringRes(Res.string.relay_members_request_leave))
        }

    /**
     * Uses the same icon, 4dp gap and label layout as the leave content, with a person-add icon
     * and the join label.
     */
    internal val buttonJoinContent: @Composable RowScope.() -> Unit =
        @Composable {
            Icon(
                symbol = MaterialSymbols.PersonAdd,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )
            Spacer(Modifier.width(4.dp))
            Text(stringRes(Res.string.relay_members_request_join))
        }

    /**
     * Shows a non-member with no admin or owner role who is not joining. Each callback is an empty
     * lambda kept by remember, so its instance stays the same across recompositions.
     */
    internal val membershipActions1: @Composable () -> Unit =
        @Composable {
            MembershipActions(
                isMember = false,
                isAdmin = false,
                isOwner = false,
                isJoining = false,
                inviteCode = "",
                onInviteCodeChange = remember { { } },
                onJoin = remember { { } },
                onLeave = remember { { } },
            )
        }

    /**
     * Sets the member flag, with no role and no join in progress.
     */
    internal val membershipActions2: @Composable () -> Unit =
        @Composable {
            MembershipActions(
                isMember = true,
                isAdmin = false,
                isOwner = false,
                isJoining = false,
                inviteCode = "",
                onInviteCodeChange = remember { { } },
                onJoin = remember { { } },
                onLeave = remember { { } },
            )
        }

    /**
     * Sets the owner flag while isMember stays false.
     */
    internal val membershipActions3: @Composable () -> Unit =
        @Composable {
            MembershipActions(
                isMember = false,
                isAdmin = false,
                isOwner = true,
                isJoining = false,
                inviteCode = "",
                onInviteCodeChange = remember { { } },
                onJoin = remember { { } },
                onLeave = remember { { } },
            )
        }

    /**
     * Sets both the member flag and the joining flag.
     */
    internal val membershipActions4: @Composable () -> Unit =
        @Composable {
            MembershipActions(
                isMember = true,
                isAdmin = false,
                isOwner = false,
                isJoining = true,
                inviteCode = "",
                onInviteCodeChange = remember { { } },
                onJoin = remember { { } },
                onLeave = remember { { } },
            )
        }
}
