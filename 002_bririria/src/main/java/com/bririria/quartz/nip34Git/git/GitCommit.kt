package com.bririria.quartz.nip34Git.git

/** One git commit: its id [oid], the first line of its message [title], its author and time (seconds). */
data class GitCommit(
    val oid: String,
    val title: String,
    val author: String,
    val time: Long,
)
