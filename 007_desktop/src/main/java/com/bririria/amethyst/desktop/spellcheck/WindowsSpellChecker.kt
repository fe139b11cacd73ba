package com.bririria.amethyst.desktop.spellcheck

import com.sun.jna.Function
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.WString
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import com.bririria.amethyst.commons.service.spellcheck.SpellChecker

/**
 * Windows spell checking through the native ISpellChecker API (ole32.dll).
 *
 * The Windows interfaces are COM objects: a pointer to an array of function
 * pointers (the vtable). There are no COM bindings here, so the methods that
 * are needed are called positionally by their vtable slot through JNA.
 *
 * A checker is exercised against the live system before it is returned from
 * [create]; if it does not behave as expected, [create] throws instead.
 * [create] returns null when none of the candidate languages is supported.
 */
class WindowsSpellChecker private constructor(
    private val checker: Pointer,
    private val language: String,
) : SpellChecker {
    override val name: String = "Windows ($language)"

    // For languages written in Latin script, only words in Latin script are
    // claimed by this checker.
    private val latinOnly: Boolean = language.substringBefore('-').lowercase() in LATIN_SCRIPT_LANGUAGES

    /**
     * For languages outside the set, every word is claimed.
     */
    override fun handles(word: String): Boolean = !latinOnly || isLatinScript(word)

    override fun isCorrect(word: String): Boolean {
        val errors = PointerByReference()
        checkResult(call(checker, SPELL_CHECKER_CHECK, WString(word), errors.pointer))
        // A null enumerator is treated as no errors.
        val enumErrors = errors.value ?: return true
        return try {
            val error = PointerByReference()
            // Next returns S_OK only when it yields an error, so any other result means the word
            // had none. A returned error object is released at once.
            val hr = call(enumErrors, ENUM_NEXT, error.pointer)
            error.value?.let { release(it) }
            hr != S_OK
        } finally {
            release(enumErrors)
        }
    }

    override fun areCorrect(words: List<String>): BooleanArray = super.areCorrect(words)

    override fun suggest(word: String): List<String> {
        val result = PointerByReference()
        checkResult(call(checker, SPELL_CHECKER_SUGGEST, WString(word), result.pointer))
        val enum = result.value ?: return emptyList()
        return try {
            buildList {
                while (size < MAX_SUGGESTIONS) {
                    val item = PointerByReference()
                    val fetched = IntByReference()
                    // The enumerator can end either through a non-S_OK result or by fetching zero
                    // items.
                    if (call(enum, ENUM_NEXT, 1, item.pointer, fetched.pointer) != S_OK || fetched.value == 0) break
                    val wide = item.value ?: break
                    // The wide string is copied into a Kotlin String before CoTaskMemFree frees
                    // the native buffer.
                    add(wide.getWideString(0))
                    ole32.CoTaskMemFree(wide)
                }
            }
        } finally {
            release(enum)
        }
    }

    companion object {
        // Tries the full tag, then the bare language, then en-US.
        fun create(languageTag: String): WindowsSpellChecker? {
            // The result is not checked, so a thread that is already initialized still proceeds.
            ole32.CoInitializeEx(null, COINIT_MULTITHREADED)

            val factoryRef = PointerByReference()
            checkResult(ole32.CoCreateInstance(CLSID_SPELL_CHECKER_FACTORY, null, CLSCTX_INPROC_SERVER, IID_ISPELL_CHECKER_FACTORY, factoryRef))
            val factory = factoryRef.value ?: error("No ISpellCheckerFactory")

            try {
                // For "de-DE" the candidates are de-DE, de and en-US. For "en-US" the duplicate is
                // dropped, leaving en-US and en.
                val candidates =
                    listOf(languageTag, languageTag.substringBefore('-'), "en-US")
                        .filter { it.isNotBlank() }
                        .distinct()

                for (candidate in candidates) {
                    val supported = IntByReference()
                    // An unsupported language, or a failed query, moves on to the next candidate
                    // instead of throwing.
                    if (call(factory, FACTORY_IS_SUPPORTED, WString(candidate), supported.pointer) != S_OK || supported.value == 0) continue

                    val checkerRef = PointerByReference()
                    checkResult(call(factory, FACTORY_CREATE_SPELL_CHECKER, WString(candidate), checkerRef.pointer))
                    val created = checkerRef.value ?: continue
                    val result = WindowsSpellChecker(created, candidate)

                    // Check that it behaves before returning it.
                    check(result.isCorrect("spelling") || !candidate.startsWith("en")) { "Windows rejected a common word" }
                    check(!result.isCorrect("qzxwvkjqtp")) { "Windows accepted nonsense" }
                    // The suggestions are discarded; this only makes a failing Suggest throw here
                    // rather than later.
                    result.suggest(word = "speling")
                    return result
                }
                return null
            } finally {
                // The factory is released on every path, including when a check throws.
                release(factory)
            }
        }

        // Slots 0-2 of every COM interface belong to IUnknown:
        // 0 QueryInterface, 1 AddRef, 2 Release.
        private const val FACTORY_IS_SUPPORTED = 4
        private const val FACTORY_CREATE_SPELL_CHECKER = 5
        private const val SPELL_CHECKER_CHECK = 4
        private const val SPELL_CHECKER_SUGGEST = 5
        private const val ENUM_NEXT = 3
        private const val MAX_SUGGESTIONS = 10

        private val CLSID_SPELL_CHECKER_FACTORY = Guid.of("7ab36653-1796-484b-bdfa-e74f1db7c1dc")
        private val IID_ISPELL_CHECKER_FACTORY = Guid.of("8e018a9d-2415-4677-bf08-794ea61f94bb")

        /**
         * Languages written in Latin script. See [latinOnly].
         */
        private val LATIN_SCRIPT_LANGUAGES =
            setOf(
                "ca", "cs", "cy", "da", "de", "en", "es", "et", "eu", "fi",
                "fr", "ga", "gl", "hr", "hu", "id", "is", "it", "lt", "lv",
                "ms", "mt", "nb", "nl", "nn", "no", "pl", "pt", "ro", "sk",
                "sl", "sq", "sv", "sw", "tl", "tr", "vi",
            )

        private const val S_OK = 0
        private const val COINIT_MULTITHREADED = 0
        private const val CLSCTX_INPROC_SERVER = 1

        // Loaded on first use.
        private val ole32: Ole32 by lazy { Native.load("ole32", Ole32::class.java) }

        /**
         * COM method calls by vtable slot: read the vtable pointer from the
         * object, take the slot's function pointer and call it with `this`
         * first, as the ABI requires.
         */
        private fun call(target: Pointer, slot: Int, vararg args: Any?): Int {
            val vtable = target.getPointer(0)
            // ALT_CONVENTION selects stdcall, which COM methods use on 32-bit Windows. Each slot
            // is one pointer wide, so on 64-bit slot 4 is read at byte offset 32.
            val function = Function.getFunction(vtable.getPointer(slot.toLong() * Native.POINTER_SIZE), Function.ALT_CONVENTION)
            return function.invokeInt(arrayOf(target, *args))
        }

        private fun release(target: Pointer) {
            call(target, slot = 2)
        }

        private fun checkResult(hr: Int) {
            // Only negative HRESULTs are failures, so S_FALSE (1) passes. For example, 0x80004005
            // is negative as an Int.
            check(hr >= 0) { "COM call failed: 0x${hr.toUInt().toString(16)}" }
        }
    }

    private interface Ole32 : Library {
        fun CoInitializeEx(
            reserved: Pointer?,
            coInit: Int,
        ): Int

        fun CoCreateInstance(
            clsid: Guid,
            outer: Pointer?,
            context: Int,
            iid: Guid,
            result: PointerByReference,
        ): Int

        fun CoTaskMemFree(memory: Pointer?)
    }

    /** GUID laid out for JNA in the field order of the native struct. */
    @Structure.FieldOrder("data1", "data2", "data3", "data4")
    class Guid(
        @JvmField var data1: Int = 0,
        @JvmField var data2: Short = 0,
        @JvmField var data3: Short = 0,
        @JvmField var data4: ByteArray = ByteArray(8),
    ) : Structure() {
        companion object {
            fun of(value: String): Guid {
                val hex = value.replace("-", "")
                require(hex.length == 32) { "Not a GUID: $value" }
                // The last eight bytes are kept in string order, one byte per two hex digits.
                val data4 =
                    ByteArray(8) { i ->
                        hex.substring(16 + i * 2, 18 + i * 2).toInt(16).toByte()
                    }
                return Guid(
                    data1 = hex.substring(0, 8).toLong(16).toInt(),
                    data2 = hex.substring(8, 12).toInt(16).toShort(),
                    data3 = hex.substring(12, 16).toInt(16).toShort(),
                    data4 = data4,
                )
            }
        }
    }
}
