/*
 * Renders a cyberspace bag note as a card that describes the bag, lets the user search it on
 * request, and lists what comes out. A quote from BagSweep is computed once per event. It picks
 * the hint line and decides whether a sweep control appears. Starting launches a coroutine that is
 * handed the shared sweep state. The progress control and the result section below both recompose
 * from that one state, so its value alone decides which of them shows. Cancelling stops the
 * coroutine and clears the state, which brings back the open button.
 */
package com.bririria.amethyst.commons.ui.note.types

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.cyberspace.BagSweep
import com.bririria.amethyst.commons.cyberspace.BagSweepQuote
import com.bririria.amethyst.commons.cyberspace.BagSweepState
import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.cyberspace_bag_box
import com.bririria.amethyst.commons.resources.cyberspace_bag_box_open
import com.bririria.amethyst.commons.resources.cyberspace_bag_cancel
import com.bririria.amethyst.commons.resources.cyberspace_bag_destination
import com.bririria.amethyst.commons.resources.cyberspace_bag_empty
import com.bririria.amethyst.commons.resources.cyberspace_bag_measuring
import com.bririria.amethyst.commons.resources.cyberspace_bag_no_hint
import com.bririria.amethyst.commons.resources.cyberspace_bag_not_found
import com.bririria.amethyst.commons.resources.cyberspace_bag_out_of_reach
import com.bririria.amethyst.commons.resources.cyberspace_bag_progress
import com.bririria.amethyst.commons.resources.cyberspace_bag_title
import com.bririria.amethyst.commons.resources.cyberspace_bag_unknown_kind
import com.bririria.amethyst.commons.resources.cyberspace_bag_unsigned
import com.bririria.amethyst.commons.resources.cyberspace_bag_damaged
import com.bririria.amethyst.commons.resources.cyberspace_bag_opaque
import com.bririria.amethyst.commons.resources.cyberspace_bag_dropped
import com.bririria.amethyst.commons.resources.cyberspace_bag_too_slow_hours
import com.bririria.amethyst.commons.resources.cyberspace_bag_too_slow_minutes
import com.bririria.amethyst.commons.ui.note.SnoObjectCard
import com.bririria.amethyst.commons.ui.note.SnoObjectUnreadableCard
import com.bririria.amethyst.commons.ui.theme.placeholderText
import com.bririria.amethyst.commons.ui.theme.replyModifier
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.cyberspace.CyberspaceBagContents
import com.bririria.quartz.cyberspace.CyberspaceBagEvent
import com.bririria.quartz.cyberspace.CyberspaceBagItem
import com.bririria.quartz.cyberspace.deck0003Sno.SnoPaletteRef
import com.bririria.quartz.cyberspace.deck0003Sno.SnoResult
import com.bririria.quartz.cyberspace.deck0003Sno.SnoShardEvent
import com.bririria.quartz.nip10Notes.TextNoteEvent
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

/**
 * Threshold at which outOfReach switches from reporting minutes to reporting whole hours.
 */
private const val MINUTES_PER_HOUR = 60L

/** Bags are not opened on receipt. The card shows what [BagSweep.quote] says about the bag
 * and, when it can be searched, lets the user start a sweep that can be cancelled.
 * Whatever comes out of the bag is listed below.
 */
@Composable
fun RenderCyberspaceBag(
    baseNote: Note,
    accountViewModel: AccountViewModel,
) {
    // Notes whose event is not a bag render nothing at all.
    val event = baseNote.event as? CyberspaceBagEvent ?: return
    // Keyed on the event so recomposition reuses the quote instead of evaluating the bag again.
    val quote = remember(event) { BagSweep.quote(event) }
    // Null means no sweep has started. Keying on the event discards any progress or result when a
    // different bag is shown.
    val sweep = remember(event) { mutableStateOf<BagSweepState?>(null) }
    // Holds the running sweep so the cancel action can stop it.
    val job = remember(event) { mutableStateOf<Job?>(null) }
    // Coroutines launched here are cancelled when this card leaves the composition, so a sweep
    // does not outlive the card.
    val scope = rememberCoroutineScope()

    Column(MaterialTheme.colorScheme.replyModifier.padding(10.dp)) {
        Text(
            stringResource(Res.string.cyberspace_bag_title),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.titleMedium,
        )

        // Hidden bags get a no-hint line, out-of-reach bags report their gap in bits, and
        // searchable bags say either that they are a destination or how many candidates a search
        // would examine.
        Text(
            when (quote) {
                is BagSweepQuote.Hidden -> stringResource(Res.string.cyberspace_bag_no_hint)
                is BagSweepQuote.OutOfReach -> stringResource(Res.string.cyberspace_bag_out_of_reach, quote.gapBits)
                is BagSweepQuote.Searchable ->
                    if (quote.destination) {
                        stringResource(Res.string.cyberspace_bag_destination)
                    } else {
                        stringResource(Res.string.cyberspace_bag_box, quote.candidates.toString())
                    }
            },
            color = MaterialTheme.colorScheme.placeholderText,
            style = MaterialTheme.typography.bodySmall,
        )

        // Hidden and out-of-reach bags show only the hint, with no way to start a sweep.
        if (quote is BagSweepQuote.Searchable) {
            // On cancel the job is cancelled and forgotten, and the state returns to null so
            // Sweeper shows the open button again.
            Sweeper(
                sweep.value,
                onStart = {
                    job.value =
                        scope.launch {
                            // The sweep receives the state holder itself rather than its value, so
                            // updates it makes reach both Sweeper and the result section.
                            sweepCyberspaceBag(event, sweep)
                        }
                },
                onCancel = {
                    job.value?.cancel()
                    job.value = null
                    sweep.value = null
                },
            )
        }

        // Measuring and Running fall into the else branch because Sweeper above already shows
        // them. Only finished outcomes are shown here.
        when (val result = sweep.value) {
            is BagSweepState.Opened -> Contents(result.contents, accountViewModel)
            is BagSweepState.NotFound -> Footnote(stringResource(Res.string.cyberspace_bag_not_found))
            is BagSweepState.OutOfReach -> Footnote(outOfReach(result.estimateMillis))
            else -> Unit
        }
    }
}

/**
 * Shows the open button before a sweep, or a progress row while measuring or running. Finished
 * states render nothing here, so no button returns after a result arrives.
 */
@Composable
private fun Sweeper(
    state: BagSweepState?,
    onStart: () -> Unit,
    onCancel: () -> Unit,
) {
    when (state) {
        // Nothing started yet.
        null ->
            TextButton(onClick = onStart) {
                Text(stringResource(Res.string.cyberspace_bag_box_open))
            }

        // No total yet, so the indicator is indeterminate.
        is BagSweepState.Measuring -> Progress(null, stringResource(Res.string.cyberspace_bag_measuring), onCancel)

        is BagSweepState.Running -> {
            // Guards the division. For example, 250 examined of 1000 candidates gives 0.25, while
            // 0 candidates gives null and an indeterminate bar instead of NaN.
            val done = if (state.candidates > 0L) state.examined.toFloat() / state.candidates else null
            Progress(
                done,
                stringResource(
                    Res.string.cyberspace_bag_progress,
                    state.examined.toString(),
                    state.candidates.toString(),
                ),
                onCancel,
            )
        }

        else -> Unit
    }
}

/**
 * A label and progress bar that take the remaining width, with a cancel button to their right.
 */
@Composable
private fun Progress(
    fraction: Float?,
    label: String,
    onCancel: () -> Unit,
) {
    Row(Modifier.fillMaxWidth().padding(top = 6.dp)) {
        Column(Modifier.weight(1f)) {
            Text(
                label,
                color = MaterialTheme.colorScheme.placeholderText,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(4.dp))
            // A null fraction selects the indeterminate bar, used while the total is unknown.
            if (fraction == null) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            } else {
                // This overload reads progress through a lambda, so the bar reads the fraction
                // only when it draws.
                LinearProgressIndicator({ fraction }, Modifier.fillMaxWidth())
            }
        }
        Spacer(Modifier.width(8.dp))
        TextButton(onClick = onCancel) {
            Text(stringResource(Res.string.cyberspace_bag_cancel))
        }
    }
}

/**
 * Shows a damaged footnote when the contents are null, the bytes or their size for opaque
 * contents, or one entry per item.
 */
@Composable
private fun Contents(
    contents: CyberspaceBagContents?,
    accountViewModel: AccountViewModel,
) {
    when (contents) {
        null -> Footnote(stringResource(Res.string.cyberspace_bag_damaged))

        // Shown as text when the bytes are text, otherwise only their size.
        is CyberspaceBagContents.Opaque -> {
            // Null when the bytes are not valid UTF-8, which switches the footnote to a byte
            // count.
            val text = contents.bytes.asText()
            Footnote(
                text ?: pluralStringResource(
                    Res.plurals.cyberspace_bag_opaque,
                    contents.bytes.size,
                    contents.bytes.size,
                ),
            )
        }

        is CyberspaceBagContents.Items -> {
            // The empty message appears only when nothing was recovered and nothing was dropped. A
            // bag whose items were all dropped shows just the dropped footnote.
            if (contents.items.isEmpty() && contents.dropped == 0) {
                Footnote(stringResource(Res.string.cyberspace_bag_empty))
            }
            contents.items.forEach {
                Spacer(Modifier.height(6.dp))
                Item(it, accountViewModel)
            }
            if (contents.dropped > 0) {
                Spacer(Modifier.height(6.dp))
                // The count is passed twice: once to choose the plural form and once as the number
                // in the text.
                Footnote(pluralStringResource(Res.plurals.cyberspace_bag_dropped, contents.dropped, contents.dropped))
            }
        }
    }
}

/** Renders one item taken out of a bag.
 */
@Composable
private fun Item(
    item: CyberspaceBagItem,
    accountViewModel: AccountViewModel,
) {
    val event = item.event
    when (event) {
        // Decode once to read the palette reference, then decode again with the
        // resolved palette when there is one.
        is SnoShardEvent -> {
            // First decode, keyed on the event, made only to learn which palette the shard refers
            // to.
            val probe = remember(event) { event.shard() }
            // An invalid decode or a missing reference falls back to the built-in palette.
            val ref = probe.payloadOrNull()?.paletteRef ?: SnoPaletteRef.BuiltIn
            WithSnoPalette(ref, accountViewModel) { palette ->
                val result =
                    remember(event, palette) {
                        // With no palette supplied, the first decode is reused rather than
                        // repeated. Keying on the palette makes a newly resolved palette trigger a
                        // fresh decode.
                        if (palette == null) probe else event.shard(palette)
                    }
                when (result) {
                    is SnoResult.Invalid -> SnoObjectUnreadableCard(result.rule)
                    is SnoResult.Valid -> SnoObjectCard(result.payload, event.id)
                }
            }
        }

        is TextNoteEvent ->
            Text(
                event.content,
                style = MaterialTheme.typography.bodyMedium,
            )

        else -> Footnote(stringResource(Res.string.cyberspace_bag_unknown_kind, event.kind))
    }

    // Applies after every item kind, including unknown ones, so an unverified item is always
    // flagged.
    if (!item.verified) {
        // Flag items whose signature was not verified.
        Footnote(stringResource(Res.string.cyberspace_bag_unsigned))
    }
}

/**
 * Small muted text shared by every status and note line in the card.
 */
@Composable
private fun Footnote(text: String) {
    Text(
        text,
        color = MaterialTheme.colorScheme.placeholderText,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * Turns the sweep time estimate into a too-slow message in minutes, or in whole hours once it
 * reaches an hour.
 */
@Composable
private fun outOfReach(estimate: Long): String {
    // Integer division truncates. For example, 9,000,000 ms is 150 minutes, which reaches the
    // threshold and becomes 2 hours.
    val minutes = estimate / 60_000
    return if (minutes >= MINUTES_PER_HOUR) {
        val hours = (minutes / MINUTES_PER_HOUR).toInt()
        pluralStringResource(Res.plurals.cyberspace_bag_too_slow_hours, hours, hours)
    } else {
        // Below an hour the minute count is shown as is, including 0 when the estimate is under a
        // minute.
        pluralStringResource(Res.plurals.cyberspace_bag_too_slow_minutes, minutes.toInt(), minutes.toInt())
    }
}

/** The bytes as text if they survive a UTF-8 round trip unchanged, otherwise null.
 */
private fun ByteArray.asText(): String? {
    // Kotlin replaces malformed UTF-8 with replacement characters here, so invalid input will not
    // encode back to the same bytes.
    val text = decodeToString()
    // A byte-for-byte comparison rejects any input that decoding altered.
    return if (text.encodeToByteArray().contentEquals(this)) text else null
}
