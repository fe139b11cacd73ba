/*
 * This draws the line of counts under a note: replies, each reaction and the total zapped amount.
 * Each count is observed from relay data through AccountViewModel. The zap total is worked out
 * first and passed in as a string. The row then uses the zap total, the reply count and the sorted
 * reactions together to decide whether to draw anything.
 */
package com.bririria.amethyst.commons.ui.note

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.model.navigation.Route
import com.bririria.amethyst.commons.relayClient.event.observeNoteMinichatReplyCount
import com.bririria.amethyst.commons.relayClient.event.observeNoteReactions
import com.bririria.amethyst.commons.relayClient.event.observeNoteZaps
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.theme.grayText
import com.bririria.amethyst.commons.util.showAmount
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip57Zaps.ZapReceiptEvent
import java.math.BigDecimal

/**
 * This one 16 dp modifier is shared by every count icon so that all the icons line up.
 */
private val CountIconModifier = Modifier.size(16.dp)

/**
 * The total of the zap receipts on [baseNote] in short form ([showAmount]), as it changes; blank
 * while no zap names an amount.
 */
@Composable
fun ObserveZapAmountText(
    baseNote: Note,
    accountViewModel: AccountViewModel,
    inner: @Composable (String) -> Unit,
) {
    val zapsState by observeNoteZaps(baseNote, accountViewModel)
    val amount =
        remember(zapsState) {
            // Until the observer emits, the passed note is used. Zaps that are not receipts, or
            // that have no amount, count as zero. For example, receipts of 1000 and 500 plus a
            // non-receipt give a total of 1500.
            val total = (zapsState?.note ?: baseNote).zaps.sumOf { (it.event as? ZapReceiptEvent)?.amount() ?: BigDecimal.ZERO }
            // A total of zero or less gives an empty string. The caller treats blank as "no zaps".
            if (total.signum() > 0) total.showAmount() else ""
        }
    inner(amount)
}

/**
 * What others did with [baseNote]: its reply count (when [showReplyCount]; a tap runs
 * [onReplyClick], or opens the note's thread), each reaction with how many gave it, and the zapped
 * total. Shows nothing while the note has none of them.
 */
@Composable
fun ReactionsRow(
    baseNote: Note,
    showReplyCount: Boolean,
    addTopPadding: Boolean,
    onReplyClick: (() -> Unit)?,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    val replies by observeNoteMinichatReplyCount(baseNote, accountViewModel)
    val reactionsState by observeNoteReactions(baseNote, accountViewModel)
    // Reaction and how many gave it, the most given first.
    val reactions =
        remember(reactionsState) {
            (reactionsState?.note ?: baseNote).reactions.map { (reaction, reactors) -> reaction to reactors.size }.sortedByDescending { it.second }
        }
    ObserveZapAmountText(baseNote, accountViewModel) { zapAmount ->
        val repliesShown = showReplyCount && replies > 0
        // This returns from the lambda before the Row is built, so an empty note takes up no space
        // and gets no top padding.
        if (!repliesShown && reactions.isEmpty() && zapAmount.isBlank()) return@ObserveZapAmountText
        Row(
            modifier = if (addTopPadding) Modifier.padding(top = 6.dp) else Modifier,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (repliesShown) {
                Row(
                    modifier = Modifier.clickable { onReplyClick?.invoke() ?: nav.nav(Route.Note(baseNote.idHex)) },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(MaterialSymbols.Chat, contentDescription = "Replies", modifier = CountIconModifier, tint = MaterialTheme.colorScheme.grayText)
                    CountText(replies.toString())
                }
            }
            reactions.forEach { (reaction, count) ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The "+" reaction appears as the heart icon. Any other reaction string is
                    // shown as text.
                    if (reaction == "+") LikedIcon(CountIconModifier) else Text(reaction, style = MaterialTheme.typography.bodyMedium)
                    CountText(count.toString())
                }
            }
            // Blank means the total was zero, so nothing is drawn for zaps.
            if (zapAmount.isNotBlank()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    ZappedIcon(CountIconModifier)
                    CountText(zapAmount)
                }
            }
        }
    }
}

@Composable
private fun CountText(text: String) {
    // The start padding keeps a small gap between each count and its icon or reaction text.
    Text(text, modifier = Modifier.padding(start = 4.dp), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.grayText)
}
