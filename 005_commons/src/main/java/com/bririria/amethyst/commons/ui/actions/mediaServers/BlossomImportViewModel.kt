/*
 * Imports the user's blob files in three steps. The panel edits the source list as a state flow;
 * scan lists the enabled sources and the user's own servers and turns the difference into
 * candidates; startImport copies those candidates in a coroutine and counts the ones done. An
 * import works only from the candidates the last scan published, so scan must come first.
 */
package com.bririria.amethyst.commons.ui.actions.mediaServers

import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.service.uploads.blossomServers
import com.bririria.crypto.sha2.sha256
import com.bririria.quartz.nip01Core.core.toHexKey
import com.bririria.quartz.nipB7Blossom.BlossomAuthorizationEvent
import com.bririria.quartz.nipB7Blossom.BlossomClient
import com.bririria.quartz.nipB7Blossom.BlossomServerUrl
import com.bririria.quartz.nipB7Blossom.BlossomUploadResult
import com.bririria.quartz.utils.Log
import java.net.URI
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** A file found on a source that some of the user's servers ([missingTargets]) lack. */
data class ImportCandidate(
    val sha256: String,
    val source: String,
    val blob: BlossomUploadResult,
    val missingTargets: List<String>,
)

/**
 * "Import from…": lists the user's files on the enabled sources, compares them with what the
 * user's own servers (kind 10063) hold, and copies each missing file to the servers that lack it,
 * the files missing from the most servers first.
 */
class BlossomImportViewModel(
    private val account: Account,
    private val client: BlossomClient = BlossomClient(),
) {
    private val sourceFlow = MutableStateFlow<List<ImportSource>>(emptyList())
    val sources: StateFlow<List<ImportSource>> = sourceFlow

    private val candidateFlow = MutableStateFlow<List<ImportCandidate>>(emptyList())
    val candidates: StateFlow<List<ImportCandidate>> = candidateFlow

    /** How many of the candidates are copied; null before an import. */
    val imported = MutableStateFlow<Int?>(null)

    /**
     * The running copy, if any; startImport checks it to refuse a second import while one is
     * active.
     */
    private var importJob: Job? = null

    /** Adds the server at [url] (a scheme is added when missing) as an enabled custom source. */
    fun addSource(url: String) {
        val base = url.trim().trimEnd('/').let { if (it.startsWith("http://") || it.startsWith("https://")) it else "https://$it" }
        // An address that does not parse, or parses without a host, is dropped without any
        // message.
        val uri = runCatching { URI(base) }.getOrNull()?.takeIf { it.host != null } ?: return
        // A base URL already in the list is not added twice. The new entry also gets the host and
        // the authority, which keeps any port.
        sourceFlow.update { list -> if (list.any { it.baseUrl == base }) list else list + ImportSource(base, uri.host, uri.authority, enabled = true, custom = true) }
    }

    fun toggle(baseUrl: String) = sourceFlow.update { list -> list.map { if (it.baseUrl == baseUrl) it.copy(enabled = !it.enabled) else it } }

    fun remove(baseUrl: String) = sourceFlow.update { list -> list.filter { it.baseUrl != baseUrl } }

    fun setScanState(
        server: String,
        state: SourceScanState,
    ) = sourceFlow.update { list -> list.map { if (it.baseUrl == server) it.copy(scan = state) else it } }

    /** A few words on why a server failed, for its row. */
    fun shortReason(e: Exception): String = (e.message ?: e.javaClass.simpleName).take(60)

    /**
     * Every server gets the same client passed to the constructor.
     */
    fun clientFor(server: String): BlossomClient = client

    /** Lists the enabled sources and the user's servers; the files to copy, most missing first. */
    suspend fun scan(): List<ImportCandidate> {
        // The enabled set is read once, so toggling a source during a scan does not change what
        // gets listed.
        val enabled = sourceFlow.value.filter { it.enabled }.map { it.baseUrl }
        enabled.forEach { setScanState(it, SourceScanState.Scanning) }
        // One list authorization, signed by the account's signer, is built up front and used for
        // both the source and the target listings.
        val listAuth = BlossomAuthorizationEvent.createListAuth(account.signer).toAuthorizationHeader()
        val targets = account.blossomServers()
        // Both listings run inside one coroutineScope, so scan returns only after everything they
        // start has finished.
        val (found, holders) = coroutineScope { listSources(this@BlossomImportViewModel, enabled, account.pubKey, listAuth) to listTargetHolders(this@BlossomImportViewModel, targets, account.pubKey, listAuth) }
        val firstSource = LinkedHashMap<String, Pair<String, BlossomUploadResult>>()
        // Null results and blobs without a hash are skipped. putIfAbsent keeps the first source
        // that lists a hash, so if sources A and then B both hold the same file, A becomes its
        // source.
        found.filterNotNull().forEach { (server, blobs) -> blobs.forEach { blob -> blob.sha256?.let { firstSource.putIfAbsent(it, server to blob) } } }
        // A target counts as missing a file only when its holdings are known and lack the hash.
        // With target X holding the hash, Y unknown and Z holding nothing, the missing list is
        // [Z]. Files that every known target already has are dropped.
        val result =
            firstSource
                .map { (sha, at) -> ImportCandidate(sha, at.first, at.second, holders.filter { (_, held) -> held != null && sha !in held }.map { it.first }) }
                .filter { it.missingTargets.isNotEmpty() }
                .sortedWith(MissingTargetsDescending())
        candidateFlow.value = result
        // Clears the last import's count so the panel shows the new scan result instead of old
        // progress.
        imported.value = null
        return result
    }

    /** Starts copying the scanned candidates in [scope], unless there are none or a copy runs. */
    fun startImport(scope: CoroutineScope): ImportStart {
        if (importJob?.isActive == true) return ImportStart.Busy
        // The list is taken once, so a later scan can publish new candidates without changing what
        // this import copies.
        val list = candidateFlow.value
        if (list.isEmpty()) return ImportStart.Empty
        importJob = scope.launch { importAll(list) }
        return ImportStart.Started(list.size)
    }

    /** Copies each candidate, in order, from its source to each server that lacks it. */
    suspend fun importAll(list: List<ImportCandidate>) {
        // The count starts at zero and goes up only when a candidate has reached all of its
        // missing targets.
        imported.value = 0
        for (candidate in list) {
            try {
                // Downloads from the URL the listing gave, or from a URL built from the source and
                // hash when it gave none.
                val bytes = client.download(candidate.blob.url ?: BlossomServerUrl.blob(candidate.source, candidate.sha256))
                // A hash mismatch throws here, before any upload, and the catch below skips that
                // candidate.
                check(sha256(bytes).toHexKey() == candidate.sha256) { "${candidate.source} sent other bytes for ${candidate.sha256}" }
                // One upload authorization for this hash and size is reused for every target.
                val auth = BlossomAuthorizationEvent.createUploadAuth(candidate.sha256, bytes.size.toLong(), "Import Blob", account.signer).toAuthorizationHeader()
                // Uploads go to one target at a time. A failure stops the rest for this candidate,
                // but earlier uploads stay in place.
                candidate.missingTargets.forEach { clientFor(it).upload(it, bytes, candidate.blob.type, auth) }
                imported.update { (it ?: 0) + 1 }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the job ends the loop instead of being logged as one
                // failed file.
                throw e
            } catch (e: Exception) {
                // Any other failure is logged, and the loop moves on to the next candidate.
                Log.w("BlossomImport", "Could not copy ${candidate.sha256} from ${candidate.source}", e)
            }
        }
    }
}
