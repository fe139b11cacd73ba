package com.bririria.amethyst.commons.ui.note.types

import com.bririria.quartz.nip34Git.ci.tags.CiTrigger

/**
 * For example, workflow "ci/build.yml" gives workflowName "build.yml", and "ci/" gives null.
 */
private data class CiRunInfo(
    val workflow: String?,
    val repository: String?,
    val commit: String?,
    val trigger: CiTrigger?,
    val pullRequest: String?,
) {
    /** The last path segment of the workflow, or null when it is blank. */
    val workflowName: String? = workflow?.substringAfterLast('/')?.takeIf { it.isNotBlank() }
}
