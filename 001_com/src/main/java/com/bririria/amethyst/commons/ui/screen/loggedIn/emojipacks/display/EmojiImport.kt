/*
 * Imports picture files into an emoji pack through a dialog. The confirm button gets files from a
 * picker (by default the system's multi-select dialog, filtered to images) and uploads each one in
 * a coroutine. It then turns the returned URLs into emojis named after their files and adds them
 * to the pack. The badge and text then switch to success or nothing-added. While it is busy, the
 * dialog shows a spinner, disables its buttons and ignores dismissal.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.emojipacks.display

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.model.nip30CustomEmojis.EmojiPackState
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.emoji_import_added
import com.bririria.amethyst.commons.resources.emoji_import_explainer
import com.bririria.amethyst.commons.resources.emoji_import_nothing_added
import com.bririria.amethyst.commons.resources.emoji_import_title
import com.bririria.amethyst.commons.service.uploads.SelectedMedia
import com.bririria.amethyst.commons.ui.pluralStringRes
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.ui.uploads.uploadToDefaultServer
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip01Core.core.Address
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import kotlinx.coroutines.launch

/**
 * Imports picture files into the emoji [pack]: each is uploaded to the account's first media
 * server and added to the pack as `:code:`, its code made from the file's name. The badge on top
 * says whether any was added.
 */
@Composable
fun ImportEmojisDialog(
    state: EmojiPackState,
    pack: Address,
    accountViewModel: AccountViewModel,
    onDismiss: () -> Unit,
    pickFiles: () -> List<File> = ::pickImageFiles,
) {
    val scope = rememberCoroutineScope()
    // Starts at IMPORT and becomes SUCCESS or NOTHING_ADDED after one run; from then on the only
    // button closes the dialog, so each dialog imports once.
    var hero by remember { mutableStateOf(HeroKind.IMPORT) }
    // Stays 0 unless addEmojis reports success.
    var added by remember { mutableStateOf(0) }
    var busy by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        icon = { `ComposableSingletons$ImportEmojisDialogKt`.`lambda$_1194157061`(hero) },
        title = { Text(stringRes(Res.string.emoji_import_title)) },
        text = {
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // busy is checked first, so the spinner replaces the text during uploads whatever
                // hero is.
                when {
                    busy -> CircularProgressIndicator()
                    hero == HeroKind.IMPORT -> Text(stringRes(Res.string.emoji_import_explainer))
                    hero == HeroKind.SUCCESS -> Text(pluralStringRes(Res.plurals.emoji_import_added, added, added))
                    else -> Text(stringRes(Res.string.emoji_import_nothing_added))
                }
            }
        },
        confirmButton = {
            if (hero == HeroKind.IMPORT) {
                // An empty pick, such as a cancelled dialog, returns before busy is set, leaving
                // the dialog as it was.
                Button(
                    enabled = !busy,
                    onClick = {
                        val files = pickFiles()
                        if (files.isEmpty()) return@Button
                        busy = true
                        scope.launch {
                            // Uploads run one after another, and a file whose upload gives no URL
                            // is dropped, so three files with one failed upload yield two emojis.
                            val emojis =
                                files.mapNotNull { file ->
                                    val url = uploadToDefaultServer(SelectedMedia.ofFile(file), state.account, accountViewModel.host.mediaUploader, accountViewModel.toastManager::toast)
                                    // The code comes from the file name. For "party parrot!.gif",
                                    // the extension goes, the space and the "!" each become _, and
                                    // the trailing _ is trimmed, giving party_parrot. A name with
                                    // nothing usable becomes emoji.
                                    url?.let { EmojiPackState.EmojiMedia(emojiCodeOf(file.name), it) }
                                }
                            // added is set only when addEmojis returns true; a signer error is
                            // reported and leaves added at 0.
                            accountViewModel.reportSignerErrors { if (state.addEmojis(pack, emojis)) added = emojis.size }
                            // No uploads, a false result and an error all end as NOTHING_ADDED.
                            hero = if (added > 0) HeroKind.SUCCESS else HeroKind.NOTHING_ADDED
                            // busy is cleared after hero is set, so the spinner gives way straight
                            // to the result text.
                            busy = false
                        }
                    },
                    content = `ComposableSingletons$ImportEmojisDialogKt`.`lambda$245180660`,
                )
            } else {
                TextButton(onClick = onDismiss, content = `ComposableSingletons$ImportEmojisDialogKt`.`lambda$1355628564`)
            }
        },
        dismissButton = {
            if (hero == HeroKind.IMPORT) TextButton(enabled = !busy, onClick = onDismiss, content = `ComposableSingletons$ImportEmojisDialogKt`.`lambda$33366571`)
        },
    )
}

/** An emoji's code from its file's name: the name without its extension, letters, digits and `_` only. */
fun emojiCodeOf(fileName: String): String =
    fileName.substringBeforeLast('.').replace(Regex("[^A-Za-z0-9_]+"), "_").trim('_').ifEmpty { "emoji" }

/** Pictures picked in the system's file dialog (several at once). */
private fun pickImageFiles(): List<File> {
    // A null parent frame lets the file dialog open without an owner window.
    val dialog = FileDialog(null as Frame?, "Choose files", FileDialog.LOAD)
    dialog.isMultipleMode = true
    // A FileDialog is modal, so this call blocks until the user closes it, and files is read only
    // after the choice.
    dialog.isVisible = true
    // A null result counts as no files, and a file whose isImage is null or false is dropped.
    return dialog.files.orEmpty().filter { SelectedMedia.ofFile(it).isImage == true }
}
