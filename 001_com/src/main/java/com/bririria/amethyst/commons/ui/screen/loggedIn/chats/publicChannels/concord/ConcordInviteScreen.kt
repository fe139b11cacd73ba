/*
 * Shows the screen that redeems a Concord invite link, driven by one redeem state held in Compose
 * state. The link is parsed once per link value. A parse failure starts in a Failed state with no
 * retry; otherwise a consent card built from the parsed link waits for Join. Tapping Join or Try
 * again sets Working, which restarts the keyed effect that calls joinConcordViaInvite and maps
 * each result or signer exception to Done, Failed or back to AwaitingConsent. A second effect
 * navigates once Done appears, and the Column draws one branch per state.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.bririria.amethyst.commons.actions.ConcordActions
import com.bririria.amethyst.commons.model.ConcordInviteResult
import com.bririria.amethyst.commons.model.navigation.Route
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.concord_invite_card_subtitle
import com.bririria.amethyst.commons.resources.concord_invite_failed
import com.bririria.amethyst.commons.resources.concord_invite_failed_banned
import com.bririria.amethyst.commons.resources.concord_invite_failed_expired
import com.bririria.amethyst.commons.resources.concord_invite_failed_incompatible
import com.bririria.amethyst.commons.resources.concord_invite_failed_invalid
import com.bririria.amethyst.commons.resources.concord_invite_failed_not_saved
import com.bririria.amethyst.commons.resources.concord_invite_failed_revoked
import com.bririria.amethyst.commons.resources.concord_invite_join_server
import com.bririria.amethyst.commons.resources.concord_invite_preview_explainer
import com.bririria.amethyst.commons.resources.concord_invite_preview_relays
import com.bririria.amethyst.commons.resources.concord_invite_preview_unknown_name
import com.bririria.amethyst.commons.resources.concord_invite_try_again
import com.bririria.amethyst.commons.resources.concord_redeeming_invite
import com.bririria.amethyst.commons.resources.login_with_a_private_key_to_be_able_to_sign_events
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.ui.components.ConcordInvitePreviewRow
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.concord.cord05Invites.ParsedInviteLink
import com.bririria.quartz.nip01Core.signers.SignerExceptions

/**
 * Redeem screen for a Concord invite link.
 *
 * The link is parsed first and a preview is shown; nothing is redeemed until the user taps Join.
 * On success it navigates to [Route.ConcordServer]; on failure it shows a localized message and,
 * when the failure may be transient, a Try again button.
 */
@Composable
fun ConcordInviteScreen(
    link: String,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    // Parse the link first so a preview can be rendered before anything is saved.
    // `null` means an unrecognised / malformed link.
    val parsed = remember(link) { ConcordActions.parseInviteLink(link) }
    // Keyed on link, so a new link resets the state along with the parse; with the same link,
    // recomposition keeps the current state.
    var state by remember(link) {
        mutableStateOf<RedeemState>(
            if (parsed == null) {
                // canRetry is false here, so neither Join nor Try again is ever shown and the
                // redeem effect never reaches the join call for a link that fails to parse.
                RedeemState.Failed(Res.string.concord_invite_failed_invalid, false)
            } else {
                RedeemState.AwaitingConsent
            },
        )
    }

    // Runs the redeem whenever the state switches to Working (the user tapped Join or Try again).
    LaunchedEffect(link, state) {
        // wait for the user to join before issuing the command
        if (state is RedeemState.Working) {
            // Assigning state changes this effect's key, so the effect restarts with the new
            // state; that pass does nothing unless the new state is Working.
            state =
                try {
                    when (val result = accountViewModel.account.concord.joinConcordViaInvite(link)) {
                        // A null result is treated like a transient failure and offers Try again,
                        // the same as NotReachable and InProgress.
                        null -> RedeemState.Failed(Res.string.concord_invite_failed, canRetry = true)
                        is ConcordInviteResult.Joined -> RedeemState.Done(result.communityId)
                        is ConcordInviteResult.InvalidLink -> RedeemState.Failed(Res.string.concord_invite_failed_invalid, false)
                        is ConcordInviteResult.Incompatible -> RedeemState.Failed(Res.string.concord_invite_failed_incompatible, false)
                        is ConcordInviteResult.Revoked -> RedeemState.Failed(Res.string.concord_invite_failed_revoked, false)
                        is ConcordInviteResult.Banned -> RedeemState.Failed(Res.string.concord_invite_failed_banned, false)
                        is ConcordInviteResult.Expired -> RedeemState.Failed(Res.string.concord_invite_failed_expired, false)
                        is ConcordInviteResult.NotReachable -> RedeemState.Failed(Res.string.concord_invite_failed, canRetry = true)
                        is ConcordInviteResult.NotSaved -> RedeemState.Failed(Res.string.concord_invite_failed_not_saved, canRetry = true)
                        is ConcordInviteResult.InProgress -> RedeemState.Failed(Res.string.concord_invite_failed, canRetry = true)
                    }
                } catch (_: SignerExceptions.ReadOnlyException) {
                    // A signer that cannot sign cannot redeem at all, so retrying is not offered.
                    RedeemState.Failed(Res.string.login_with_a_private_key_to_be_able_to_sign_events, false)
                } catch (_: SignerExceptions.ManuallyUnauthorizedException) {
                    // When the user declines at the signer, the screen returns to the consent card
                    // so Join can be tapped again rather than showing an error.
                    RedeemState.AwaitingConsent
                } catch (_: SignerExceptions) {
                    // Catch clauses are checked in order, so this general SignerExceptions case
                    // only covers signer errors not matched by the two clauses above, and allows a
                    // retry.
                    RedeemState.Failed(Res.string.concord_invite_failed, canRetry = true)
                }
        }
    }

    // Invite redeemed: replace the redeem flow with the server (the invite route is popped from the
    // back stack so Back doesn't land on the invite screen).
    LaunchedEffect(state) {
        // Copies the delegated state into a local val so the type check below can smart-cast it
        // and read communityId.
        val done = state
        if (done is RedeemState.Done) {
            // Opens the server screen for the joined community and pops the invite route, so Back
            // does not return to this screen.
            nav.popUpTo(Route.ConcordServer(done.communityId), Route.ConcordInvite::class)
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Reading state into current lets each branch use the smart-cast fields of Failed.
        when (val current = state) {
            is RedeemState.AwaitingConsent -> {
                // on preview+consent, move to redeem process
                parsed?.let {
                    // State is AwaitingConsent only when the link parsed, either at start or after
                    // a declined signer prompt, so parsed is non-null in practice and the card
                    // always renders here.
                    ConcordInviteConsent(it, accountViewModel) {
                        state = RedeemState.Working
                    }
                }
            }
            is RedeemState.Working -> {
                // Shown while the effect is running the join call. There is no cancel button, so
                // the screen stays here until the call returns or throws.
                CircularProgressIndicator()
                Text(
                    text = stringRes(Res.string.concord_redeeming_invite),
                    modifier = Modifier.padding(top = 16.dp),
                    color = MaterialTheme.colorScheme.onBackground,
                    textAlign = TextAlign.Center,
                )
            }
            is RedeemState.Failed -> {
                Text(
                    text = stringRes(current.messageRes),
                    color = MaterialTheme.colorScheme.onBackground,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyLarge,
                )
                // Only failures that may pass offer a retry: a null result, NotReachable,
                // NotSaved, InProgress and general signer errors. All other failures just show the
                // message.
                if (current.canRetry) {
                    Button(
                        onClick = { state = RedeemState.Working }, // re-run joinConcordViaInvite
                        modifier = Modifier.padding(top = 16.dp),
                    ) {
                        Text(stringRes(Res.string.concord_invite_try_again))
                    }
                }
            }
            is RedeemState.Done -> Unit // the effect above navigates away
        }
    }
}

/**
 * The un-redeemed preview + confirm card. Renders what the parsed link itself carries: the link
 * signer and the relay hints.
 */
@Composable
private fun ConcordInviteConsent(
    parsed: ParsedInviteLink,
    accountViewModel: AccountViewModel,
    onJoin: () -> Unit,
) {
    // Collected with the lifecycle, so the preview row follows the user's auto-play setting as it
    // changes.
    val autoPlayGif by accountViewModel.settings.autoPlayVideosFlow.collectAsStateWithLifecycle()
    // Remembered per parsed link. Relay hints ["a", "b"] become "a, b", and an empty list becomes
    // an empty string.
    val relayList = remember(parsed) { parsed.fragment.relays.joinToString(", ") }
    ElevatedCard(modifier = Modifier.fillMaxWidth()) {
        // The link signer's key is the only identity shown, with the unknown-name string passed in
        // as its fallback text.
        ConcordInvitePreviewRow(
            parsed.linkSignerPubKey,
            stringRes(Res.string.concord_invite_card_subtitle),
            stringRes(Res.string.concord_invite_preview_unknown_name),
            accountViewModel,
            autoPlayGif,
        )
    }
    Text(
        text = stringRes(Res.string.concord_invite_preview_explainer),
        modifier = Modifier.padding(top = 20.dp),
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodyMedium,
    )
    // An empty list produces an empty string, so the relays line is hidden when the link carries
    // no relay hints.
    if (relayList.isNotEmpty()) {
        Text(
            text = stringRes(Res.string.concord_invite_preview_relays, relayList),
            modifier = Modifier.padding(top = 12.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // onJoin only sets the parent's state to Working; the join itself runs in the parent's effect.
    Button(
        onClick = onJoin,
        modifier = Modifier.padding(top = 24.dp),
    ) {
        Text(stringRes(Res.string.concord_invite_join_server))
    }
}
