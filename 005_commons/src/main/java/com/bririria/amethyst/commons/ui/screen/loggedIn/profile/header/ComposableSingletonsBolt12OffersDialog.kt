/*
 * Holds the fixed content pieces for a bolt12 offers dialog as composable lambdas. Each is created
 * once in an object, so every caller gets the same instance instead of a new lambda on each
 * recomposition. Callers plug them into slot parameters such as a label, an icon or a button body.
 * Each lambda reads stringRes and MaterialTheme only when invoked, so current locale and theme
 * still apply.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.profile.header

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.bolt12_offers
import com.bririria.amethyst.commons.resources.bolt12_pay_with_wallet
import com.bririria.amethyst.commons.resources.bolt12_payment_amount_sats
import com.bririria.amethyst.commons.resources.copy_to_clipboard
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.ui.theme.size20Modifier

internal object ComposableSingletonsBolt12OffersDialog {
    val paymentAmountLabel: @Composable () -> Unit = { Text(stringRes(Res.string.bolt12_payment_amount_sats))}
    val payWithWalletIcon: @Composable () -> Unit = { Icon(MaterialSymbols.AccountBalanceWallet, stringRes(Res.string.bolt12_pay_with_wallet), modifier = size20Modifier, tint = MaterialTheme.colorScheme.onSurfaceVariant) }
    /**
     * The RowScope receiver lets this lambda fill a row-based content slot, such as a button's
     * body, which the receiver-less values here cannot fill.
     */
    val payWithWalletButtonLabel: @Composable RowScope.() -> Unit = { Text(stringRes(Res.string.bolt12_pay_with_wallet)) }
    val copyToClipboardIcon: @Composable () -> Unit = { Icon(MaterialSymbols.ContentCopy, stringRes(Res.string.copy_to_clipboard), size20Modifier, MaterialTheme.colorScheme.onSurfaceVariant) }
    val offersIcon: @Composable () -> Unit = { Icon(MaterialSymbols.Bolt, stringRes(Res.string.bolt12_offers), modifier = size20Modifier, tint = MaterialTheme.colorScheme.onSurfaceVariant) }
}
