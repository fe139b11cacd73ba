package com.bririria.amethyst.commons.ui.platform

import androidx.compose.runtime.Composable
import com.bririria.amethyst.commons.model.preferences.AppFolder
import com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord.rememberDecryptedConcordImageModel
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.concord.cord02Community.ImagePointer
import java.io.File

/** The model Coil loads for a community picture: decrypted into `cache/concord` in the app folder. */
@Composable
fun rememberConcordImageModel(
    pointer: ImagePointer?,
    accountViewModel: AccountViewModel,
): String? = rememberDecryptedConcordImageModel(pointer, accountViewModel, File(AppFolder.dir(), "cache/concord"))
