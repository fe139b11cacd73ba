package com.bririria.quartz.nip34Git.git

/** One entry of a git tree: a file or a folder named [name], with the object id [oid]. */
data class GitTreeEntry(
    val name: String,
    val isFolder: Boolean,
    val oid: String,
)
