/*
 * Draws one collapsible settings card whose open state belongs to the caller. The card only
 * reports header clicks through onToggle and shows whatever isExpanded says. The header row is
 * drawn in both states. The lower column appears and disappears with an animation and stacks its
 * slots 8 dp apart.
 */
package com.bririria.amethyst.desktop.ui.settings

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols

/**
 * One settings entry as a card: the header is always shown and toggles the card; the body, the
 * entry's own controls ([extraContent]) and the footer show while [isExpanded].
 */
@Composable
fun SettingsAccordionCard(
    isExpanded: Boolean,
    onToggle: () -> Unit,
    headerContent: @Composable () -> Unit,
    bodyContent: @Composable () -> Unit,
    footerContent: @Composable () -> Unit,
    extraContent: (@Composable () -> Unit)?,
    modifier: Modifier = Modifier,
) {
    OutlinedCard(modifier = modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
        // The whole row, chevron included, takes the click, and the chevron has no content
        // description of its own.
        Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onToggle).padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 gives the header all the width the chevron leaves, which keeps the chevron
            // at the row's end.
            Box(modifier = Modifier.weight(1f)) { headerContent() }
            // Points up while the card is open and down while it is closed.
            Icon(if (isExpanded) MaterialSymbols.ExpandLess else MaterialSymbols.ExpandMore, contentDescription = null)
        }
        AnimatedVisibility(visible = isExpanded) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, bottom = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                bodyContent()
                // A null extraContent adds no slot, so only the body and footer are spaced apart.
                extraContent?.invoke()
                footerContent()
            }
        }
    }
}
