/*
 * Holds icon and text pieces for the pow cancel dialog and nearby controls as shared composable
 * values, so every caller reuses one instance instead of building a new lambda. Each value looks
 * up its string and theme colour only when it is composed, so it follows the current language and
 * theme. The values share no state and can be used in any order.
 */
package com.bririria.amethyst.commons.ui.broadcast

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.dismiss
import com.bririria.amethyst.commons.resources.pow_cancel_dialog_discard
import com.bririria.amethyst.commons.resources.pow_cancel_dialog_message
import com.bririria.amethyst.commons.resources.pow_cancel_dialog_send_without_pow
import com.bririria.amethyst.commons.resources.pow_cancel_dialog_title
import com.bririria.amethyst.commons.resources.pow_notification_cancel_all
import com.bririria.amethyst.commons.resources.retry_failed
import com.bririria.amethyst.commons.ui.stringRes

internal object ComposableSingletonsBroadcastBannerKt {
    /**
     * Close icon labelled with the cancel-all string, kept at 14 dp with the quieter
     * onSurfaceVariant tint, smaller than the 18 dp primary refresh icons below.
     */
    internal val lambda482717653: @Composable (() -> Unit) = @Composable {
        Icon(
            symbol = MaterialSymbols.Close,
            contentDescription = stringRes(Res.string.pow_notification_cancel_all),
            modifier = Modifier.size(14.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    /**
     * The RowScope receiver means this can only be passed to a slot that lays out its content in a
     * Row, such as a button's content.
     */
    internal val lambdaMinus1274267685: @Composable (RowScope.() -> Unit) = @Composable {
        Text(stringRes(Res.string.pow_cancel_dialog_send_without_pow))
    }

    /**
     * Discard label drawn in the theme's error colour, which sets it apart from the plain
     * send-without-pow label.
     */
    internal val lambdaMinus888405283: @Composable (RowScope.() -> Unit) = @Composable {
        Text(
            text = stringRes(Res.string.pow_cancel_dialog_discard),
            color = MaterialTheme.colorScheme.error,
        )
    }

    /**
     * Title text for the pow cancel dialog, used together with the message text in the next value.
     */
    internal val lambdaMinus450385182: @Composable (() -> Unit) = @Composable {
        Text(stringRes(Res.string.pow_cancel_dialog_title))
    }

    internal val lambdaMinus257453981: @Composable (() -> Unit) = @Composable {
        Text(stringRes(Res.string.pow_cancel_dialog_message))
    }

    /**
     * lambda1577338724 builds the same refresh icon with the same description, size and tint, so
     * either one gives the same result.
     */
    internal val lambdaMinus2044094897: @Composable (() -> Unit) = @Composable {
        Icon(
            symbol = MaterialSymbols.Refresh,
            contentDescription = stringRes(Res.string.retry_failed),
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
    }

    internal val lambda1577338724: @Composable (() -> Unit) = @Composable {
        Icon(
            symbol = MaterialSymbols.Refresh,
            contentDescription = stringRes(Res.string.retry_failed),
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
    }

    /**
     * Same size and tint as the cancel-all close icon, but described by the dismiss string, so
     * screen readers announce a different action.
     */
    internal val lambda1370277852: @Composable (() -> Unit) = @Composable {
        Icon(
            symbol = MaterialSymbols.Close,
            contentDescription = stringRes(Res.string.dismiss),
            modifier = Modifier.size(14.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
