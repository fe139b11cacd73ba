/*
 * Holds ready-made composable blocks as properties of one internal object: a title text, a
 * back-arrow icon, five action icons and two empty boxes. Each block is a stored val, so every
 * read returns the same lambda instance. No block takes parameters. Each reads only the Material
 * theme and string resources, so the blocks can be invoked in any order and any number of times.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.calendars.detail

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.back
import com.bririria.amethyst.commons.resources.calendar_add_to_calendar_action
import com.bririria.amethyst.commons.resources.calendar_add_to_phone_calendar
import com.bririria.amethyst.commons.resources.calendar_export_event
import com.bririria.amethyst.commons.resources.calendar_share_nostr
import com.bririria.amethyst.commons.resources.edit_calendar_event
import com.bririria.amethyst.commons.resources.route_calendar_event_detail
import com.bririria.amethyst.commons.ui.stringRes

/**
 * As a Kotlin object, its properties are initialised once and then shared by every reader, so
 * these lambdas are never rebuilt.
 */
internal object ComposableSingletonsCalendarEventDetailScreen {
    /**
     * The string lookup runs inside the lambda, so it resolves against the resources current at
     * each composition rather than once when the property is created.
     */
    @Suppress("ktlint:standard:property-naming")
    internal val `lambda_-160655417`: @Composable () -> Unit = {
        Text(
            text = stringRes(Res.string.route_calendar_event_detail),
        )
    }

    /**
     * Every icon here is drawn at 20 dp, and its content description supplies the label that
     * accessibility services read.
     */
    @Suppress("ktlint:standard:property-naming")
    internal val `lambda_-747873497`: @Composable () -> Unit = {
        Icon(
            symbol = MaterialSymbols.AutoMirrored.ArrowBack,
            contentDescription = stringRes(Res.string.back),
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onSurface,
        )
    }

    /**
     * Apart from symbol and label, this block matches the other onSurface-tinted icons, so a new
     * action icon can copy its shape.
     */
    @Suppress("ktlint:standard:property-naming")
    internal val lambda_32428405: @Composable () -> Unit = {
        Icon(
            symbol = MaterialSymbols.EventAvailable,
            contentDescription = stringRes(Res.string.calendar_add_to_phone_calendar),
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onSurface,
        )
    }

    /**
     * The Share symbol is paired with the export-event label, not with a share-specific one.
     */
    @Suppress("ktlint:standard:property-naming")
    internal val lambda_2011702636: @Composable () -> Unit = {
        Icon(
            symbol = MaterialSymbols.Share,
            contentDescription = stringRes(Res.string.calendar_export_event),
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onSurface,
        )
    }

    @Suppress("ktlint:standard:property-naming")
    internal val lambda_1857929581: @Composable () -> Unit = {
        Icon(
            symbol = MaterialSymbols.AutoMirrored.Send,
            contentDescription = stringRes(Res.string.calendar_share_nostr),
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onSurface,
        )
    }

    /**
     * The Edit symbol uses the same onSurface tint as the back arrow, which keeps it the same
     * colour as the other toolbar-style icons.
     */
    @Suppress("ktlint:standard:property-naming")
    internal val lambda_1376326508: @Composable () -> Unit = {
        Icon(
            symbol = MaterialSymbols.Edit,
            contentDescription = stringRes(Res.string.edit_calendar_event),
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onSurface,
        )
    }

    /**
     * Both placeholder blocks fill the available width at a fixed 200 dp height and draw nothing
     * themselves.
     */
    @Suppress("ktlint:standard:property-naming")
    internal val `lambda_-1514168819`: @Composable () -> Unit = {
        // Empty fixed-height placeholder
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(200.dp),
        )
    }

    /**
     * Identical to the previous placeholder; as a separate property it is a separate lambda
     * instance with the same output.
     */
    @Suppress("ktlint:standard:property-naming")
    internal val lambda_957611214: @Composable () -> Unit = {
        // Empty fixed-height placeholder
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(200.dp),
        )
    }

    /**
     * This is the only icon in the object tinted with the primary colour instead of onSurface.
     */
    @Suppress("ktlint:standard:property-naming")
    internal val `lambda_-152906548`: @Composable () -> Unit = {
        Icon(
            symbol = MaterialSymbols.Add,
            contentDescription = stringRes(Res.string.calendar_add_to_calendar_action),
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
    }
}
