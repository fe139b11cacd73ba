package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.feed

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.bririria.amethyst.commons.emojicoder.EmojiCoder
import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.model.NoteState
import com.bririria.amethyst.commons.model.navigation.Route
import com.bririria.amethyst.commons.model.nip28PublicChats.PublicChatChannel
import com.bririria.amethyst.commons.relayClient.event.observeNoteMinichatReplyCount
import com.bririria.amethyst.commons.relayClient.event.observeNoteReactions
import com.bririria.amethyst.commons.relayClient.event.observeNoteZaps
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.chat_minichat_reply_count
import com.bririria.amethyst.commons.ui.components.AnimatedBorderTextCornerRadius
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.note.LikedIcon
import com.bririria.amethyst.commons.ui.note.ObserveZapAmountText
import com.bririria.amethyst.commons.ui.note.ZappedIcon
import com.bririria.amethyst.commons.ui.pluralStringRes
import com.bririria.amethyst.commons.ui.richtext.InLineIconRenderer
import com.bririria.amethyst.commons.ui.theme.bitcoinColor
import com.bririria.amethyst.commons.ui.theme.buttonBorder
import com.bririria.amethyst.commons.ui.theme.font12SP
import com.bririria.amethyst.commons.ui.theme.grayText
import com.bririria.amethyst.commons.ui.theme.size14Modifier
import com.bririria.amethyst.commons.util.customEmojiUrlOrNull
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip30CustomEmoji.CustomEmoji
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.toImmutableList

/**
 * True when a chat message has at least one reaction, zap, minichat reply or
 * a zap in flight — i.e. when [ChatReactionChips] would render something.
 */
@Composable
fun hasChatEngagement(
    baseNote: Note,
    accountViewModel: AccountViewModel,
): Boolean {
    val reactionsState by observeNoteReactions(baseNote, accountViewModel)
    val hasReactions by
        remember(reactionsState) {
            // The reaction state is null until the first emission, so the check falls back to the
            // note's current reactions instead of reporting no engagement.
            derivedStateOf { (reactionsState?.note ?: baseNote).reactions.isNotEmpty() }
        }
    val zapsState by observeNoteZaps(baseNote, accountViewModel)
    val hasZaps by
        remember(zapsState) {
            derivedStateOf { (zapsState?.note ?: baseNote).zaps.isNotEmpty() }
        }
    // Minichat chip only applies when the room hosts a minichat
    // (Concord channel, NIP-28 public chat, NIP-29 relay group).
    val supportsMinichat =
        remember(baseNote) {
            baseNote.inGatherers?.any {
                it.route() is Route.Concord || it is PublicChatChannel || it.route() is Route.RelayGroup
            } ?: false
        }
    // When the room has no minichat, a constant 0 stands in for the reply count, so no observer is
    // started and the count never makes this return true.
    val minichatCount by
        if (supportsMinichat) {
            observeNoteMinichatReplyCount(baseNote, accountViewModel)
        } else {
            remember { mutableStateOf(0) }
        }
    // Zap chip is optimistic: it shows while the zap is in flight, and the
    // amount string takes over once the confirmed zap lands.
    val zapsInFlight by accountViewModel.zapsInFlightFlow.collectAsStateWithLifecycle()
    // The in-flight set is keyed by note id hex, so membership alone decides the optimistic zap
    // state.
    val isZapping = baseNote.idHex in zapsInFlight

    return hasReactions || hasZaps || minichatCount > 0 || isZapping
}

/**
 * Chat-surface reaction summary: reaction chips + zap amount + minichat link
 * in a single FlowRow. Tapping a reaction chip toggles that reaction; long-tap
 * opens the details sheet. Renders nothing when there is no engagement.
 */
@Composable
fun ChatReactionChips(
    baseNote: Note,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    // Optional override: lets a caller react as a specific acting identity
    // instead of through the default account routing.
    val onReact = LocalChatReactOverride.current
    // Identities that count as "me" for the chip highlight; when null, only the
    // logged-in user counts.
    val myIdentities = LocalChatActingIdentities.current

    val reactionsState by observeNoteReactions(baseNote, accountViewModel)
    val chips by
        remember(reactionsState, myIdentities) {
            derivedStateOf {
                val reactions = (reactionsState?.note ?: baseNote).reactions
                val me = accountViewModel.userProfile()
                reactions
                    .map { (type, reactors) ->
                        val mine =
                            if (myIdentities != null) {
                                // With an identity set, a chip is mine if any reactor's pubkey is
                                // in the set. Otherwise only the logged-in profile counts.
                                reactors.any { it.author?.pubkeyHex in myIdentities }
                            } else {
                                reactors.any { it.author == me }
                            }
                        // The count is the number of reactors for that type. sortedByDescending is
                        // stable, so ties keep the map's order. For example, + with 3, 🔥 with 1
                        // and - with 3 become +, -, 🔥.
                        ReactionChip(type, reactors.size, mine)
                    }.sortedByDescending { it.count }
                    .toImmutableList()
            }
        }

    var showDetails by remember { mutableStateOf(false) }
    if (showDetails) {
        // The sheet clears the flag on dismiss. Both long-tap on a reaction chip and tap on the
        // zap chip set it.
        ChatEngagementDetailSheet(baseNote, { showDetails = false }, accountViewModel, nav)
    }

    // Minichat-capable rooms get the forum-icon chip with the thread count
    // (Concord channel, NIP-28 public chat, NIP-29 relay group).
    val supportsMinichat =
        remember(baseNote) {
            baseNote.inGatherers?.any {
                it.route() is Route.Concord || it is PublicChatChannel || it.route() is Route.RelayGroup
            } ?: false
        }
    // The branch is fixed by supportsMinichat, which is remembered per note. Rooms without a
    // minichat get a constant 0, so no reply-count observer is started and the chip stays hidden.
    val minichatCount by
        if (supportsMinichat) {
            observeNoteMinichatReplyCount(baseNote, accountViewModel)
        } else {
            remember { mutableStateOf(0) }
        }

    // Optimistic zap state — see hasChatEngagement.
    val zapsInFlight by accountViewModel.zapsInFlightFlow.collectAsStateWithLifecycle()
    // The pending chip shows only when this note's id is in the in-flight set. The caller also
    // requires a blank amount, so a confirmed zap total always replaces the placeholder.
    val isZapping = baseNote.idHex in zapsInFlight

    // ObserveZapAmountText provides the zap total; unwrapping it here lets it
    // join the chips and minichat count in a single FlowRow (zap before reactions).
    ObserveZapAmountText(baseNote, accountViewModel) { zapAmount ->
        RenderChatReactionChips(
            chips = chips,
            zapAmount = zapAmount,
            minichatCount = minichatCount,
            isZapping = isZapping && zapAmount.isBlank(),
            onToggleReaction = { reaction ->
                if (onReact != null) onReact(baseNote, reaction) else accountViewModel.reactToOrDelete(baseNote, reaction)
            },
            onOpenDetails = { showDetails = true },
            onOpenMinichat = { nav.nav(Route.ChatMinichat(baseNote.idHex)) },
        )
    }
}

/**
 * Ring painted around each chip's outer edge in the background color.
 */
@Composable
fun chatChipRing(): BorderStroke = BorderStroke(2.dp, MaterialTheme.colorScheme.background)

/** Horizontally padded flow row with 4dp gaps between chips and between wrapped rows. */
@Composable
fun ChatChipFlowRow(content: @Composable () -> Unit) {
    FlowRow(
        modifier = Modifier.padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) { content() }
}

@Composable
private fun RenderChatReactionChips(
    chips: ImmutableList<ReactionChip>,
    zapAmount: String,
    minichatCount: Int,
    isZapping: Boolean,
    onToggleReaction: (String) -> Unit,
    onOpenDetails: () -> Unit,
    onOpenMinichat: () -> Unit,
) {
    // These are the same four conditions hasChatEngagement checks. Returning here keeps an empty
    // row and its padding from being laid out under the bubble.
    if (chips.isEmpty() && zapAmount.isBlank() && minichatCount <= 0 && !isZapping) return

    ChatChipFlowRow {
        // Leftmost: zap chip, followed by the reactions.
        when {
            // A confirmed amount wins over the pending state, so both zap chips never appear
            // together.
            zapAmount.isNotBlank() -> ZapChip(zapAmount, onOpenDetails)
            // Optimistic pending state while the zap has no confirmed amount yet.
            isZapping -> PendingZapChip()
        }
        chips.forEach { chip ->
            ReactionChipView(
                chip = chip,
                onClick = { onToggleReaction(chip.type) },
                onLongClick = onOpenDetails,
            )
        }
        // Rightmost: the minichat reply count.
        if (minichatCount > 0) {
            MinichatChip(minichatCount, onOpenMinichat)
        }
    }
}

/** Forum-icon chip; tap opens the minichat for the bubble's note. */
@Composable
private fun MinichatChip(
    count: Int,
    onClick: () -> Unit,
) {
    // The chip is clipped before clickable so the ripple stays inside the chip's rounded shape.
    Surface(
        modifier = Modifier.clip(buttonBorder).clickable(onClick = onClick),
        shape = buttonBorder,
        color = MaterialTheme.colorScheme.surfaceVariant,
        border = chatChipRing(),
    ) {
        ChipContentRow {
            Icon(
                MaterialSymbols.forum,
                null,
                modifier = size14Modifier,
                tint = MaterialTheme.colorScheme.grayText,
            )
            Text(
                text = pluralStringRes(Res.plurals.chat_minichat_reply_count, count, count),
                color = MaterialTheme.colorScheme.grayText,
                fontSize = font12SP,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
        }
    }
}

/** One reaction chip; tap sends the reaction, long-tap opens the details sheet. */
@Composable
fun ReactionChipView(
    chip: ReactionChip,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    val container =
        if (chip.includesMe) {
            // The 20% primary tint is composited over the background, giving an opaque container
            // color instead of a translucent one.
            MaterialTheme.colorScheme.primary
                .copy(alpha = 0.2f)
                .compositeOver(MaterialTheme.colorScheme.background)
        } else {
            MaterialTheme.colorScheme.surfaceVariant
        }

    Surface(
        modifier = Modifier.clip(buttonBorder).combinedClickable(onLongClick = onLongClick, onClick = onClick),
        shape = buttonBorder,
        color = container,
        border = chatChipRing(),
    ) {
        ChipContentRow {
            ChipReactionGlyph(chip.type)
            // A single reactor shows only the glyph; the count text appears from 2 upward.
            if (chip.count > 1) {
                Text(
                    text = chip.count.toString(),
                    color = MaterialTheme.colorScheme.grayText,
                    fontSize = font12SP,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
            }
        }
    }
}

@Composable
private fun ZapChip(
    amount: String,
    onClick: () -> Unit,
) {
    Surface(
        modifier = Modifier.clip(buttonBorder).clickable(onClick = onClick),
        shape = buttonBorder,
        color = MaterialTheme.colorScheme.surfaceVariant,
        border = chatChipRing(),
    ) {
        ChipContentRow {
            ZappedIcon(size14Modifier)
            Text(
                text = amount,
                color = MaterialTheme.colorScheme.bitcoinColor,
                fontSize = font12SP,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
        }
    }
}

@Composable
private fun PendingZapChip() {
    // This chip has no click handler and empty content. Its size comes only from the row padding,
    // so it acts as a placeholder while the zap is pending.
    Surface(
        shape = buttonBorder,
        color = MaterialTheme.colorScheme.surfaceVariant,
        border = chatChipRing(),
    ) {
        ChipContentRow(content = {})
    }
}

@Composable
private fun ChipContentRow(content: @Composable () -> Unit) {
    Row(
        Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        content()
    }
}

private val ChipGlyphFontSize = 13.sp

@Composable
fun ChipReactionGlyph(reactionType: String) {
    val reactionCustomEmojis =
        remember(reactionType) {
            customEmojiUrlOrNull(reactionType)?.let { url -> persistentListOf(CustomEmoji.ImageUrlType(url)) }
        }

    // A reaction that resolves to a custom emoji URL is drawn as an inline image. This check runs
    // first, so it takes precedence over the "+" and "-" cases.
    if (reactionCustomEmojis != null) {
        InLineIconRenderer(reactionCustomEmojis, SpanStyle(color = MaterialTheme.colorScheme.onBackground), ChipGlyphFontSize, 1)
    } else {
        // "+" maps to the like icon and "-" to a fixed glyph. Any other string is drawn as text,
        // or with an animated border when EmojiCoder recognizes it as coded.
        when (reactionType) {
            "+" -> LikedIcon(size14Modifier)
            "-" -> Text("\uD83D\uDC4E", fontSize = ChipGlyphFontSize, maxLines = 1)
            else ->
                if (EmojiCoder.isCoded(reactionType)) {
                    AnimatedBorderTextCornerRadius(reactionType, fontSize = ChipGlyphFontSize)
                } else {
                    Text(reactionType, fontSize = ChipGlyphFontSize, maxLines = 1)
                }
        }
    }
}
