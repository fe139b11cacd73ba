package com.bririria.amethyst.commons.ui.screen.loggedIn.settings.cordn

import androidx.compose.runtime.MutableState
import com.bririria.amethyst.commons.model.cordn.CordnRuntime
import com.bririria.amethyst.commons.ui.components.FileBytesAccess
import kotlinx.coroutines.CoroutineScope

// Binds the current screen state into a no-arg click handler that runs the export.
internal fun exportBackupAction(
    runtime: CordnRuntime,
    scope: CoroutineScope,
    files: FileBytesAccess,
    exported: String,
    failed: String,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    status: MutableState<String?>,
    passphrase: MutableState<String>,
): () -> Unit = { export(runtime, scope, files, exported, failed, busy, error, status, passphrase) }
