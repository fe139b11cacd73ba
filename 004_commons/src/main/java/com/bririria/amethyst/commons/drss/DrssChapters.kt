package com.bririria.amethyst.commons.drss

/**
 * Pure helpers for chapter lines in text and for skipping between chapters.
 */
object DrssChapters {
    /** A "previous" press this close to a chapter start goes one chapter further back —
     * a near-instant double press shouldn't land on the same boundary. */
    const val RESTART_SECONDS = 3L

    /** `MM:SS` or `H:MM:SS` at the start of a line, optionally after a bullet and optionally
     * bracketed, then an optional separator and the title. */
    private val LINE =
        Regex("""^\s*(?:[-*•]\s*)?[\[(]?((?:\d{1,2}:)?\d{1,2}:\d{2})[\])]?\s*(?:[-–—:|.]\s*)?(.*)$""")

    /** Parses `content` and returns its chapter lines sorted by start, keeping the first
     *  chapter for each start time. Lines that aren't chapter lines are skipped. */
    fun parse(content: String): List<DrssChapter> =
        content
            .lineSequence()
            .mapNotNull { line ->
                val match = LINE.matchEntire(line) ?: return@mapNotNull null
                // A clock that fits the pattern can still be rejected, as in 5:75, and then the
                // line is skipped.
                val seconds = parseClock(match.groupValues[1]) ?: return@mapNotNull null
                DrssChapter(seconds, match.groupValues[2].trim())
            }.sortedBy { it.seconds }
            .distinctBy { it.seconds }
            .toList()

    /**
     * Converts `MM:SS` or `H:MM:SS` to seconds, or null. Example: "1:02:03" gives (1*60+2)*60+3 =
     * 3723.
     */
    fun parseClock(clock: String): Long? {
        // This return leaves parseClock, not just the lambda, so one non-numeric part rejects the
        // whole clock.
        val parts = clock.split(':').map { it.toLongOrNull() ?: return null }
        // every part but the first is a minutes or seconds field, so [0,60)
        if (parts.drop(1).any { it >= 60 }) return null
        return parts.fold(0L) { acc, part -> acc * 60 + part }
    }

    /** the chapter that plays at [positionSeconds] — the last start at or before it
     * (nothing before the first chapter's start) */
    fun currentIndex(
        chapters: List<DrssChapter>,
        positionSeconds: Long,
    ): Int = chapters.indexOfLast { it.seconds <= positionSeconds }

    /** a near-instant double "previous" press walks one chapter further back:
     * within [RESTART_SECONDS] of a boundary, go to the previous chapter's start */
    fun previousStart(
        chapters: List<DrssChapter>,
        positionSeconds: Long,
    ): Long {
        val index = currentIndex(chapters, positionSeconds)
        if (index < 0) return 0L // before the first chapter → replay from the top
        val start = chapters[index].seconds
        // Example: with chapters at 0 and 120, position 122 goes to 0 and position 130 goes to
        // 120. The first chapter has nothing earlier, so it restarts.
        return if (positionSeconds - start < RESTART_SECONDS && index > 0) {
            chapters[index - 1].seconds // at the edge of a boundary → actually go back
        } else {
            start // mid-chapter → restart it
        }
    }

    /** the next chapter's start, or null on the last chapter (or without chapters) */
    fun nextStart(
        chapters: List<DrssChapter>,
        positionSeconds: Long,
    ): Long? = chapters.getOrNull(currentIndex(chapters, positionSeconds) + 1)?.seconds
}
