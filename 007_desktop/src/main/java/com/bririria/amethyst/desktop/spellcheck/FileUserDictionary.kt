package com.bririria.amethyst.desktop.spellcheck

import com.bririria.amethyst.commons.service.spellcheck.UserDictionary
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlin.text.Charsets

/**
 * Stores the user's own words in a plain text file, one per line.
 */
class FileUserDictionary(
    private val file: File,
) : UserDictionary {
    /**
     * A missing file means no words yet. Trimming drops blank lines and collapses " cat " and
     * "cat" into one word.
     */
    override fun load(): Set<String> {
        if (!file.exists()) return emptySet()
        return file
            .readLines(Charsets.UTF_8)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toSet()
    }

    override fun save(words: Set<String>) {
        // Creates the directory when it is missing.
        file.parentFile?.mkdirs()

        // Written to a side file and moved over the old one, so that a write cut short partway
        // through can never leave a truncated dictionary behind: the previous one is kept intact.
        val temp = File(file.parentFile, file.name + ".tmp")
        // Sorted with a final newline; an empty set writes a lone "\n", which loads back as empty.
        temp.writeText(words.sorted().joinToString("\n", postfix = "\n"), Charsets.UTF_8)
        Files.move(
            temp.toPath(),
            file.toPath(),
            StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE,
        )
    }
}
