package com.bririria.amethyst.commons.ui.actions.mediaServers

/**
 * A blob source shown in the "Import from…" panel: either a curated known host or a custom
 * server URL the user added.
 */
data class ImportSource(
    val baseUrl: String,
    val host: String,
    val name: String,
    val enabled: Boolean,
    val custom: Boolean,
    val scan: SourceScanState = SourceScanState.Idle,
)
