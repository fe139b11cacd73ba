/*
 * Draws a payment amount as one row: a bolt icon and the pre-formatted amount in bold large title
 * type. Both are tinted with the caller's colour, set 4 dp apart and centred vertically.
 */
package com.bririria.amethyst.commons.ui.note

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols

/** The amount of a payment (zap, intent), already formatted, large after a bolt, in [color]. */
@Composable
fun ActivityAmountRow(
    formattedAmount: String,
    color: Color,
) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // The icon has no content description, so the amount text alone carries the row's meaning
        // to accessibility services.
        Icon(MaterialSymbols.Bolt, contentDescription = null, tint = color)
        Text(formattedAmount, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = color)
    }
}
