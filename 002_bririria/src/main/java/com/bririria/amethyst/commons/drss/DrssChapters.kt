package com.bririria.amethyst.commons.drss

/**
 * Extracts a chapter list from a note body and navigates through it.
 *
 * Accepted lines, each a timestamp at the start:
 *   `00:00 Intro`
 *   `[1:23:45] Roundtable`
 *   `- 02:10 - Show notes`
 *
 * The timestamp drives the jump; the rest of the line is the title. A body with
 * no timestamps yields no chapters.
 */
object DrssChapters {
    /**
     * The clock needs at least one colon, so bare seconds never match here. Brackets, a leading
     * bullet and one separator after the clock are optional. Hours take at most two digits.
     */
    private val LINE =
        Regex(
            pattern = """^\s*(?:[-*•]\s*)?[\[(]?((?:\d{1,2}:)?\d{1,2}:\d{2})[\])]?\s*(?:[-–—:|.]\s*)?(.*)$""",
        )

    /** Parse `mm:ss` or `h:mm:ss` lines in the body into ascending chapters. */
    fun parse(content: String): List<DrssChapter> =
        content.lineSequence()
            .mapNotNull { line ->
                val match = LINE.matchEntire(line) ?: return@mapNotNull null
                // The pattern accepts `1:75`, which parseClock rejects, so such a line is skipped
                // rather than kept as a chapter.
                val seconds = parseClock(match.groupValues[1]) ?: return@mapNotNull null
                // The title may be empty. After the stable sort, when two lines share a start
                // time, the one earlier in the body is kept.
                DrssChapter(seconds, match.groupValues[2].trim())
            }
            .sortedBy { it.seconds }
            .distinctBy { it.seconds }
            .toList()

    /** `ss`, `mm:ss`, or `h:mm:ss` → total seconds. */
    fun parseClock(clock: String): Long? {
        // Any non-numeric part makes the whole clock null.
        val parts = clock.split(":").map { it.toLongOrNull() ?: return null }
        // Reject out-of-range lower fields (`1:99`, `1:99:00`); a hand-typed
        // `99:00:00` in the top field is still read as hours.
        if (parts.drop(1).any { it >= 60 }) return null
        // For example, `1:23:45` gives (1×60+23)×60+45 = 5025.
        return parts.fold(0L) { acc, part -> acc * 60 + part }
    }

    /** The chapter containing [positionSeconds], or `-1` before the first. */
    fun currentIndex(
        chapters: List<DrssChapter>,
        positionSeconds: Long,
    ): Int = chapters.indexOfLast { it.seconds <= positionSeconds }

    /** Where "previous" should jump: restarts the chapter first if mid-way. */
    fun previousStart(
        chapters: List<DrssChapter>,
        positionSeconds: Long,
    ): Long {
        // With chapters at 0 and 60, position 62 jumps to 0 and position 65 jumps to 60.
        val index = currentIndex(chapters, positionSeconds)
        if (index < 0) return 0L
        val start = chapters[index].seconds
        // A few seconds in or more: restart current. Otherwise go back one.
        return if (positionSeconds - start >= RESTART_SECONDS || index == 0) {
            start
        } else {
            chapters[index - 1].seconds
        }
    }

    /** Where "next" should jump, or null at the last chapter. */
    fun nextStart(
        chapters: List<DrssChapter>,
        positionSeconds: Long,
    ): Long? = chapters.getOrNull(currentIndex(chapters, positionSeconds) + 1)?.seconds

    /**
     * How far into a chapter "previous" restarts it instead of going back one.
     */
    const val RESTART_SECONDS = 3L
}
