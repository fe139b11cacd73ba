package com.bririria.quartz.nip34Git.ci.tags

/** What started a CI run (a push, a pull request, ...), as the run's `trigger` tag names it. */
@JvmInline
value class CiTrigger(
    val name: String,
)
