/*
 * Lists each target server in parallel, pairing it with the hashes it holds, or with null if
 * listing throws; awaitAll returns the pairs in target order.
 */
package com.bririria.amethyst.commons.ui.actions.mediaServers

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun CoroutineScope.listTargetHolders(
    model: BlossomImportViewModel,
    targets: List<String>,
    pubkey: String,
    listAuth: String,
): List<Pair<String, Set<String>?>> =
    targets
        .map { target ->
            async {
                try {
                    val result = model.clientFor(target).list(target, pubkey, listAuth)
                    // Blobs lacking a sha256 are skipped, so an empty listing gives an empty set,
                    // which differs from the null of a failed listing.
                    target to result.mapNotNull { it.sha256 }.toSet()
                } catch (e: CancellationException) {
                    // See listSources: never swallow cancellation as a scan failure.
                    throw e
                } catch (e: Exception) {
                    // Listing failed: no known holdings for this target.
                    target to null
                }
            }
        }.awaitAll()
