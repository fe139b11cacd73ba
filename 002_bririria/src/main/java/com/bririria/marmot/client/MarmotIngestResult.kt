package com.bririria.marmot.client

import com.bririria.marmot.GroupEventResult

/**
 * Outcome of ingesting a Marmot event, so callers can show "joined group X",
 * "new message in group Y", etc without re-parsing.
 */
sealed class MarmotIngestResult {
    /** A welcome was accepted and the user joined a new group. */
    data class JoinedGroup(
        val nostrGroupId: String,
        /**
         * Whether the caller should rotate their KeyPackage after joining.
         */
        val needsKeyPackageRotation: Boolean,
    ) : MarmotIngestResult()

    /** A welcome arrived, but the user is already a member of this group. */
    data class AlreadyInGroup(
        val nostrGroupId: String,
    ) : MarmotIngestResult()

    /** A group application message decrypted successfully. */
    data class Message(
        val inner: GroupEventResult.ApplicationMessage,
    ) : MarmotIngestResult()

    /** A group commit was processed. */
    data class Commit(
        val inner: GroupEventResult.CommitProcessed,
    ) : MarmotIngestResult()

    /** A bare Proposal was staged awaiting the next commit. */
    data class ProposalStaged(
        val groupId: String,
        val senderLeafIndex: Int,
    ) : MarmotIngestResult()

    /**
     * The outer group event could not be decrypted with any retained epoch. Kept apart from
     * [Ignored] so callers can tell an unknown group from one whose epoch moved past the event.
     */
    data class UndecryptableOuter(
        val groupId: String,
        val retainedEpochCount: Int,
    ) : MarmotIngestResult()

    /** Event was structurally valid but unusable. */
    data class Ignored(
        val reason: String,
    ) : MarmotIngestResult()

    /** Processing failed with the given message and optional cause. */
    data class Failure(
        val message: String,
        val cause: Throwable? = null,
    ) : MarmotIngestResult()
}
