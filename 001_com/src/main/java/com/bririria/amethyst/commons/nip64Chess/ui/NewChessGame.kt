package com.bririria.amethyst.commons.nip64Chess.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.chess_challenge_someone
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip19Bech32.Nip19Parser
import com.bririria.quartz.nip19Bech32.entities.NProfile
import com.bririria.quartz.nip19Bech32.entities.NPub
import com.bririria.quartz.nip64Chess.Color

/** The lobby's button that opens the challenge dialog. */
@Composable
fun NewChessGameButton(onClick: () -> Unit) {
    ExtendedFloatingActionButton(onClick = onClick, icon = { Icon(MaterialSymbols.Add, contentDescription = null) }, text = { Text(stringRes(Res.string.chess_challenge_someone)) })
}

/** The key [text] names: an `npub`, an `nprofile` or 64 hex digits; null otherwise. */
fun opponentKeyOf(text: String): HexKey? {
    val trimmed = text.trim()
    if (trimmed.length == 64 && trimmed.all { it in '0'..'9' || it in 'a'..'f' }) return trimmed
    return when (val entity = Nip19Parser.uriToRoute(trimmed)?.entity) {
        is NPub -> entity.hex
        is NProfile -> entity.hex
        else -> null
    }
}

/** Asks whom to challenge (their key) and with which side; [onStart] gets the opponent's key and the user's side. */
@Composable
fun NewChessGameDialog(
    onDismiss: () -> Unit,
    onStart: (HexKey, Color) -> Unit,
) {
    var opponent by remember { mutableStateOf("") }
    var side by remember { mutableStateOf(Color.WHITE) }
    val key = opponentKeyOf(opponent)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringRes(Res.string.chess_challenge_someone)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedTextField(
                    opponent,
                    { opponent = it },
                    label = { Text("Opponent (npub or hex key)") },
                    isError = opponent.isNotBlank() && key == null,
                    singleLine = true,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("I play")
                    Color.entries.forEach { color ->
                        FilterChip(side == color, { side = color }, { Text(color.name.lowercase()) }, leadingIcon = { ChessSideBadge(color, 18.dp) })
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = { key?.let { onStart(it, side) } }, enabled = key != null) { Text("Challenge") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
