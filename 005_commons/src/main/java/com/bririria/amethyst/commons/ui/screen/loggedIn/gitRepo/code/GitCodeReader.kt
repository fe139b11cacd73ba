package com.bririria.amethyst.commons.ui.screen.loggedIn.gitRepo.code

import com.bririria.crypto.sha2.sha256
import com.bririria.quartz.nip01Core.core.toHexKey
import com.bririria.quartz.nip34Git.git.GitCommit
import com.bririria.quartz.nip34Git.git.GitTreeEntry
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.lib.Constants
import org.eclipse.jgit.lib.FileMode
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.treewalk.TreeWalk
import java.io.File

/**
 * A repository's code as the code view reads it: a bare copy of its default branch, cloned with JGit
 * from the first of its clone URLs that answers (and fetched again when opened anew), kept under [cacheDir].
 */
class GitCodeReader private constructor(
    private val repository: Repository,
    /** The clone URL the copy came from. */
    val url: String,
) : AutoCloseable {
    private fun headTree() = repository.resolve("HEAD^{tree}") ?: throw IllegalStateException("The repository has no commits")

    /** The files and folders in the folder [path] ("" for the top), folders first, each group by name. */
    fun tree(path: String): List<GitTreeEntry> {
        val walk =
            if (path.isEmpty()) {
                TreeWalk(repository).apply { addTree(headTree()) }
            } else {
                TreeWalk.forPath(repository, path, headTree())?.takeIf { it.fileMode == FileMode.TREE }?.let { folder ->
                    TreeWalk(repository).apply { addTree(folder.getObjectId(0)) }
                } ?: return emptyList()
            }
        val entries = mutableListOf<GitTreeEntry>()
        walk.use { while (it.next()) entries.add(GitTreeEntry(it.nameString, it.fileMode == FileMode.TREE, it.getObjectId(0).name)) }
        return entries.sortedWith(compareBy({ !it.isFolder }, { it.name }))
    }

    /** The text of the file at [path]; null when there is none. */
    fun readFile(path: String): String? {
        val walk = TreeWalk.forPath(repository, path, headTree()) ?: return null
        return walk.use { if (it.fileMode == FileMode.TREE) null else String(repository.open(it.getObjectId(0)).bytes, Charsets.UTF_8) }
    }

    /** The newest [max] commits of the default branch, newest first. */
    fun log(max: Int = 200): List<GitCommit> =
        Git(repository).log().setMaxCount(max).call().map {
            GitCommit(it.name, it.shortMessage, it.authorIdent.name, it.commitTime.toLong())
        }

    /** The paths (as segments) of the files whose path or text holds [query], ignoring case. */
    fun search(query: String): List<List<String>> {
        val needle = query.trim().lowercase()
        if (needle.isEmpty()) return emptyList()
        val hits = mutableListOf<List<String>>()
        TreeWalk(repository).use { walk ->
            walk.addTree(headTree())
            walk.isRecursive = true
            while (walk.next()) {
                val loader = repository.open(walk.getObjectId(0))
                val inText = loader.size < 1_000_000 && String(loader.bytes, Charsets.UTF_8).lowercase().contains(needle)
                if (walk.pathString.lowercase().contains(needle) || inText) hits.add(walk.pathString.split('/'))
            }
        }
        return hits
    }

    override fun close() = repository.close()

    companion object {
        /** The URLs of [cloneUrls] that JGit can read (not `nostr://`, which needs a Nostr git helper). */
        fun readableUrls(cloneUrls: List<String>): List<String> = cloneUrls.filter { Regex("^(file|https?|git|ssh)://.+").matches(it.trim()) }.map { it.trim() }

        /** Opens the first of [cloneUrls] that answers; the last failure when none does. */
        fun open(
            cloneUrls: List<String>,
            cacheDir: File,
        ): GitCodeReader {
            val urls = readableUrls(cloneUrls)
            if (urls.isEmpty()) throw IllegalArgumentException("No clone URL that can be read here: ${cloneUrls.joinToString()}")
            var failure: Exception? = null
            for (url in urls) {
                try {
                    return GitCodeReader(copyOf(url, File(cacheDir, sha256(url.toByteArray()).toHexKey().take(16))), url)
                } catch (e: Exception) {
                    failure = e
                }
            }
            throw failure!!
        }

        private fun copyOf(
            url: String,
            dir: File,
        ): Repository {
            if (File(dir, "HEAD").exists()) {
                val git = Git.open(dir)
                git.fetch().setRemote(Constants.DEFAULT_REMOTE_NAME).call()
                return git.repository
            }
            dir.deleteRecursively()
            return Git.cloneRepository().setURI(url).setDirectory(dir).setBare(true).call().repository
        }
    }
}
