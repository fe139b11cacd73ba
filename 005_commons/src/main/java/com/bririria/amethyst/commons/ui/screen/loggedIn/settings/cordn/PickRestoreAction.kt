package com.bririria.amethyst.commons.ui.screen.loggedIn.settings.cordn

import androidx.compose.runtime.MutableState
import com.bririria.amethyst.commons.ui.components.FileBytesAccess
import kotlinx.coroutines.CoroutineScope

// Binds the current screen state into a no-arg click handler that picks a backup file to restore.
internal fun pickRestoreAction(
    scope: CoroutineScope,
    files: FileBytesAccess,
    failed: String,
    pendingRestore: MutableState<ByteArray?>,
    error: MutableState<String?>,
): () -> Unit = { pickRestore(scope, files, failed, pendingRestore, error) }
