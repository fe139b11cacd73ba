/*
 * Shows a note's on-chain zaps as a row of zapper avatars with amounts, and keeps any unconfirmed
 * zaps being rechecked. WatchOnchainZapsAndRenderGallery observes the note's zaps and turns the
 * values of the onchainZaps map into an immutable list. Only when that list is non-empty does it
 * start the reverification driver and draw the gallery. The driver asks the resolver held by
 * LocalCache to reverify the note whenever the pending count or the observed chain tip height
 * changes. Each entry is faded and badged until CONFIRMED, and tapping it navigates to the
 * zapper's route when an author is known.
 */
package com.bririria.amethyst.commons.ui.note

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.model.OnchainZapEntry
import com.bririria.amethyst.commons.model.OnchainZapStatus
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.amethyst.commons.model.navigation.routes.routeFor
import com.bririria.amethyst.commons.relayClient.event.observeNoteZaps
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.theme.size25dp
import com.bririria.amethyst.commons.ui.theme.size35Modifier
import com.bririria.amethyst.commons.ui.theme.stdStartPadding
import com.bririria.amethyst.commons.ui.theme.widthAuthorPictureModifier
import com.bririria.amethyst.commons.util.showAmount
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import java.math.BigDecimal
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.toImmutableList

/**
 * When the zap source has no author this does nothing, so the avatar stays clickable but inert.
 */
private fun onOnchainZapEntryClick(entry: OnchainZapEntry, nav: INav) {
    entry.source.author?.let { nav.nav(routeFor(it)) }
}

@Composable
fun WatchOnchainZapsAndRenderGallery(baseNote: Note, nav: INav, accountViewModel: AccountViewModel) {
    val zapsState by observeNoteZaps(baseNote, accountViewModel)
    val onchainZapsMap = zapsState?.note?.onchainZaps

    // Stabilize list identity: the list is only rebuilt when the map changes.
    val entries =
        remember(onchainZapsMap) {
            // A null state, null note or null map all give the empty list, and the empty list
            // hides the whole gallery below.
            onchainZapsMap?.values?.toImmutableList() ?: persistentListOf()
        }

    if (entries.isNotEmpty()) {
        DriveOnchainZapReverification(baseNote, entries)
        RenderOnchainZapGallery(entries, nav, accountViewModel)
    }
}

/**
 * Reverification Driver for NIP-BC Onchain Zaps
 *
 * When any on-chain zap is not yet CONFIRMED, kick a reverification on first
 * composition of this note (and whenever the number of unconfirmed zaps changes)
 * and again on every tip advance (new Bitcoin block).
 */
@Composable
private fun DriveOnchainZapReverification(
    note: Note,
    entries: ImmutableList<OnchainZapEntry>,
) {
    // Counted again only when the list instance changes, which happens only when the map changes.
    // For example, three entries with one CONFIRMED give a pendingCount of 2.
    val pendingCount = remember(entries) { entries.count { it.status != OnchainZapStatus.CONFIRMED } }
    // Returning before the effects removes them from composition once every zap is confirmed.
    // Their coroutines are cancelled and the tip height is no longer collected.
    if (pendingCount == 0) return

    val resolver = LocalCache.onchainZapResolver
    // Restarts when the note id or the pending count changes, for example when the count drops
    // from 2 to 1 after a confirmation. A change of entries that leaves the count the same does
    // not restart it.
    LaunchedEffect(note.idHex, pendingCount) {
        resolver.reverifyOnchainZapsForNote(note)
    }

    val tipHeight by resolver.onchainTipHeightFlow.collectAsStateWithLifecycle()

    // Each new tip height restarts this effect. A null height means none is known yet, so no
    // reverification is started from it.
    LaunchedEffect(note.idHex, tipHeight) {
        if (tipHeight != null) {
            resolver.reverifyOnchainZapsForNote(note)
        }
    }
}

@Composable
private fun RenderOnchainZapGallery(entries: ImmutableList<OnchainZapEntry>, nav: INav, accountViewModel: AccountViewModel) {
    Row(modifier = Modifier.fillMaxWidth()) {
        Box(modifier = widthAuthorPictureModifier) {
            OnchainZappedIcon(Modifier.size(size25dp).align(Alignment.TopEnd))
        }
        OnchainZapAuthorGallery(entries, nav, accountViewModel)
    }
}

@Composable
private fun OnchainZapAuthorGallery(
    entries: ImmutableList<OnchainZapEntry>,
    nav: INav,
    accountViewModel: AccountViewModel,
) {
    Column(stdStartPadding) {
        FlowRow {
            entries.forEach { entry ->
                OnchainZapEntryRow(entry, nav, accountViewModel)
            }
        }
    }
}

@Composable
private fun OnchainZapEntryRow(entry: OnchainZapEntry, nav: INav, accountViewModel: AccountViewModel) {
    val zappedBy = entry.source.author

    val isConfirmed = entry.status == OnchainZapStatus.CONFIRMED

    // Every status other than CONFIRMED, PENDING included, draws the avatar at 60% opacity.
    val avatarAlpha = if (isConfirmed) 1f else 0.6f

    // Display amount rules:
    // - CONFIRMED / PENDING: Show verified_sats
    // - Any other state: Show claimed_sats for the logged-in author, nothing for everyone else
    val displaySats =
        if (isConfirmed || entry.status == OnchainZapStatus.PENDING) {
            entry.verifiedSats
        } else if (zappedBy != null && accountViewModel.isLoggedUser(zappedBy.pubkeyHex)) {
            // The claimed amount is shown only when the logged-in account is the zap's own author,
            // so a zapper sees their unverified claim and others see nothing.
            entry.claimedSats
        } else {
            // Zero acts as "show nothing": the formatting below turns any value not above zero
            // into an empty string, and the empty string skips the amount overlay.
            0L
        }

    // Stabilize the formatted amount text so it is not recomputed on every
    // recomposition.
    val formattedSats =
        remember(displaySats) {
            if (displaySats > 0) BigDecimal(displaySats).showAmount() else ""
        }

    Box(
        modifier =
            size35Modifier.clickable {
                onOnchainZapEntryClick(entry, nav)
            },
        contentAlignment = Alignment.BottomCenter,
    ) {
        Box(
            modifier = Modifier.alpha(avatarAlpha),
        ) {
            WatchUserMetadataAndFollowsAndRenderUserProfilePictureOrDefaultAuthor(
                user = zappedBy,
                accountViewModel = accountViewModel,
            )
        }
        if (formattedSats.isNotEmpty()) {
            CrossfadeToDisplayAmount(formattedSats)
        }

        // Any status that is not CONFIRMED gets a small clock badge in the avatar's top-left
        // corner, drawn above the picture and the amount.
        if (!isConfirmed) {
            Box(
                modifier = Modifier.align(Alignment.TopStart),
            ) {
                PendingClockBadge(Modifier.size(14.dp))
            }
        }
    }
}
