package com.bririria.amethyst.commons.nip34Git.create

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.model.navigation.Route
import com.bririria.amethyst.commons.viewmodels.BaseAccountViewModel
import com.bririria.quartz.nip01Core.core.hexToByteArray
import com.bririria.quartz.nip01Core.relay.normalizer.RelayUrlNormalizer
import com.bririria.quartz.nip19Bech32.toNpub
import com.bririria.quartz.nip34Git.grasp.GraspServer
import com.bririria.quartz.nip34Git.repository.GitRepositoryEvent
import com.bririria.quartz.nip34Git.repository.NostrCloneUrl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * View model backing the *New repository* form for NIP-34 git repositories.
 *
 * On `init` it preselects the default grasp servers and then replaces them with
 * the user's own grasp server list, if one is found and the user hasn't edited
 * the selection yet. It also gathers the identifiers of the user's existing
 * repositories, so the identifier field can flag a name that is already taken.
 */
class NewGitRepositoryViewModel : ViewModel() {
    companion object {
        /** Grasp servers preselected for a new repository. */
        val DEFAULT_GRASP_SERVERS =
            listOf(
                "relay.ngit.dev",
                "gitnostr.com",
            )
    }

    private var account: Account? = null

    var name by mutableStateOf("")

    // identifier auto-derived from name until the user edits it directly
    private var typedIdentifier by mutableStateOf<String?>(null)
    var description by mutableStateOf("")

    val topics = mutableStateListOf<String>()
    var topicDraft by mutableStateOf("")

    val graspServers = mutableStateListOf<GraspChoice>()
    var serverDraft by mutableStateOf("")

    /** bech32 npub of the account; used to build the nostr:// clone URL */
    var npub by mutableStateOf("")
        private set
    /**
     * Set by toggleGraspServer and addServerDraft; once true, the fetched server list no longer
     * replaces the selection.
     */
    private var graspServersTouched = false

    var cloneUrls by mutableStateOf("")
    var webUrls by mutableStateOf("")
    var relays by mutableStateOf("")
    var earliestCommit by mutableStateOf("")

    /** Identifiers (`d` tags) of repositories this user has already announced. */
    private var ownIdentifiers by mutableStateOf<Set<String>>(emptySet())
    private var ownIdentifiersJob: Job? = null

    var isCreating by mutableStateOf(false)
        private set

    fun init(account: Account) {
        // Re-initialising with the same account is a no-op, so the user's edits survive; a
        // different account resets the server list to the defaults.
        if (this.account === account) return
        this.account = account
        npub = account.pubKey.hexToByteArray().toNpub()
        graspServers.clear()
        graspServers.addAll(DEFAULT_GRASP_SERVERS.map { GraspChoice(it, selected = true) })
        // Looks up the user's existing repository identifiers, including on the
        // default servers' relays, so a name that's already taken is flagged
        // before the user submits.
        val graspRelays =
            DEFAULT_GRASP_SERVERS
                .mapNotNull { GraspServer.relayUrl(it) }
                .mapNotNullTo(mutableSetOf()) { RelayUrlNormalizer.normalizeOrNull(it) }
        ownIdentifiersJob =
            viewModelScope.launch(Dispatchers.IO) {
                val ids = myGitRepositoryIdentifiers(account, graspRelays)
                if (ids != null) {
                    // Merges into the current set rather than replacing it, so an identifier added
                    // by create() is not lost if this lookup finishes later.
                    withContext(Dispatchers.Main) { ownIdentifiers = ownIdentifiers + ids }
                }
            }

        // Replace the defaults with the user's own grasp server list, unless already edited.
        viewModelScope.launch(Dispatchers.IO) {
            // distinct() runs after normalising, since different spellings can normalise to the
            // same server. A null or empty result keeps the defaults.
            val fetched = myGraspServers(account)?.mapNotNull { GraspServer.normalize(it) }?.distinct()
            if (!fetched.isNullOrEmpty()) {
                withContext(Dispatchers.Main) {
                    // Checked on the main thread, where the edits that set the flag happen.
                    if (!graspServersTouched) {
                        graspServers.clear()
                        graspServers.addAll(fetched.map { GraspChoice(it, selected = true) })
                    }
                }
            }
        }
    }

    /**
     * Once updateIdentifier has been called, even with an empty string, the name no longer drives
     * the identifier.
     */
    val identifier: String get() = typedIdentifier ?: GitRepositoryEvent.suggestIdentifier(name)

    fun updateIdentifier(value: String) {
        typedIdentifier = value
    }

    /**
     * Trimmed, so trailing spaces cannot slip a taken identifier past the check.
     */
    val isIdentifierTaken: Boolean get() = identifier.trim() in ownIdentifiers

    fun commitTopicDraft() {
        // Strips a leading "#" and lowercases, so "#Kotlin" becomes "kotlin"; topics already in
        // the list are skipped.
        val added =
            NewGitRepository
                .splitList(topicDraft)
                .map { it.removePrefix("#").lowercase() }
                .filter { it.isNotEmpty() && it !in topics }
        topics.addAll(added)
        topicDraft = ""
    }

    fun removeTopic(topic: String) {
        topics.remove(topic)
    }

    val selectedGraspServers: List<String> get() = graspServers.filter { it.selected }.map { it.server }

    fun toggleGraspServer(server: String) {
        graspServersTouched = true
        val index = graspServers.indexOfFirst { it.server == server }
        // An unknown server is ignored.
        if (index >= 0) graspServers[index] = graspServers[index].copy(selected = !graspServers[index].selected)
    }

    /**
     * A blank draft counts as valid, so an empty field is not flagged.
     */
    val isServerDraftValid: Boolean get() = serverDraft.isBlank() || NewGitRepository.isValidGraspServer(serverDraft)

    fun addServerDraft(): Boolean {
        // On an invalid entry the draft is kept for correction; a server already listed is
        // reselected rather than added twice.
        val normalized = GraspServer.normalize(serverDraft) ?: return false
        graspServersTouched = true
        val index = graspServers.indexOfFirst { it.server == normalized }
        if (index >= 0) {
            graspServers[index] = graspServers[index].copy(selected = true)
        } else {
            graspServers.add(GraspChoice(normalized, selected = true))
        }
        serverDraft = ""
        return true
    }

    val invalidRelay: String? get() = NewGitRepository.splitList(relays).firstOrNull { !NewGitRepository.isValidRelay(it) }

    val isCommitValid: Boolean get() = NewGitRepository.isValidCommitId(earliestCommit)

    val hasAdvancedInput: Boolean get() = cloneUrls.isNotBlank() || webUrls.isNotBlank() || relays.isNotBlank() || earliestCommit.isNotBlank()

    /** nostr:// clone URL, using the first selected grasp server as relay hint. */
    val nostrCloneUrl: String
        get() =
            NostrCloneUrl.build(
                npub = npub,
                identifier = identifier.trim(),
                relayHint = selectedGraspServers.firstOrNull()?.let { GraspServer.relayUrl(it) },
            )

    fun canCreate(): Boolean =
        !isCreating &&
            name.isNotBlank() &&
            identifier.isNotBlank() &&
            !isIdentifierTaken &&
            invalidRelay == null &&
            isCommitValid

    fun draft(): NewGitRepository.Draft =
        NewGitRepository.Draft(
            name = name,
            identifier = identifier,
            description = description,
            graspServers = selectedGraspServers,
            cloneUrls = NewGitRepository.splitList(cloneUrls),
            webUrls = NewGitRepository.splitList(webUrls),
            relays = NewGitRepository.splitList(relays),
            earliestCommit = earliestCommit,
            // include any topic the user typed but didn't Enter-commit
            topics = topics.toList() + NewGitRepository.splitList(topicDraft),
        )

    /** Builds, signs and sends the repository announcement, refusing an identifier that is already in use. */
    fun create(
        accountViewModel: BaseAccountViewModel,
        onCreated: (Route.GitRepository) -> Unit,
    ) {
        val account = this.account ?: return
        if (!canCreate()) return

        val draft = draft()
        val identifier = draft.identifier.trim()

        // Check against the identifiers found on relays *plus cache*
        isCreating = true
        // viewModelScope runs on the main dispatcher, so the state writes in this block happen on
        // the main thread.
        viewModelScope.launch {
            try {
                // wait briefly for the identifier lookup to finish
                withTimeoutOrNull(10_000) { ownIdentifiersJob?.join() }
                if (isIdentifierTaken || account.hasCachedGitRepository(identifier)) {
                    // Recording the identifier makes isIdentifierTaken true, so the field flags it
                    // and canCreate() stays false.
                    ownIdentifiers = ownIdentifiers + identifier
                    return@launch
                }

                withContext(Dispatchers.IO) {
                    accountViewModel.reportSignerErrors {
                        val signer = account.signer
                        val template = NewGitRepository.build(draft, account.pubKey)
                        // sign directly to get the signed event back for navigation
                        val signed = signer.sign(template) as GitRepositoryEvent
                        account.sendAutomatic(signed)
                        withContext(Dispatchers.Main) {
                            onCreated(Route.GitRepository(signed.kind, signed.pubKey, signed.dTag()))
                        }
                    }
                }
            } finally {
                // Runs on the early return, on failure and on cancellation alike, so the form
                // never stays locked.
                isCreating = false
            }
        }
    }
}
