package com.bririria.amethyst.commons.ui.actions.mediaServers

import com.bririria.quartz.nipB7Blossom.BlossomUploadResult
import com.bririria.quartz.utils.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Lists every source in parallel, recording per-server [SourceScanState] as it
 * settles. A source whose list fails yields null.
 */
internal suspend fun CoroutineScope.listSources(
    model: BlossomImportViewModel,
    sources: List<String>,
    pubkey: String,
    listAuth: String,
): List<Pair<String, List<BlossomUploadResult>>?> =
    sources
        .map { server ->
            async {
                try {
                    val result = model.clientFor(server).list(server, pubkey, listAuth)

                    // The count includes only entries with a sha256, but the full result is still
                    // returned below.
                    model.setScanState(server, SourceScanState.Found(result.count { it.sha256 != null }))
                    server to result
                } catch (e: CancellationException) {
                    // Propagate so the whole scope cancels instead of degrading this
                    // probe to a plain scan failure.
                    throw e
                } catch (e: Exception) {
                    Log.w("BlossomImport", "list failed on $server", e)
                    model.setScanState(server, SourceScanState.Failed(model.shortReason(e)))
                    // Null keeps the output aligned index-for-index with sources, since awaitAll
                    // preserves order.
                    null
                }
            }
        }.awaitAll()
