package com.bririria.amethyst.desktop.spellcheck

import com.sun.jna.Callback
import com.sun.jna.Function
import com.sun.jna.Library
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.NativeLibrary
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.bririria.amethyst.commons.service.spellcheck.SpellChecker

/**
 * The macOS spell checker, reached through the Objective-C runtime with JNA: a class lookup,
 * a selector, and `objc_msgSend`.
 */
class MacSpellChecker private constructor(
    private val checker: Pointer,
) : SpellChecker {

    override val name: String = "macOS"

    override fun isCorrect(word: String): Boolean =
        onMainThread {
            // Each check makes an autoreleased NSString, and the pool frees it when the call ends.
            withAutoreleasePool {
                check(word)
            }
        }

    override fun areCorrect(words: List<String>): BooleanArray =
        onMainThread {
            // The whole batch makes one trip to the main thread and uses one pool, not one per
            // word.
            withAutoreleasePool { BooleanArray(words.size) { index -> check(words[index]) } }
        }

    /** True when `NSSpellChecker` finds no misspelling in [word]. */
    private fun check(word: String): Boolean {
        // The result is the range of the first misspelling found from offset 0.
        val range = sendRange(checker, "checkSpellingOfString:startingAt:", nsString(word), 0L)
        // A location of NSNotFound or a zero length both mean no misspelling was found.
        return range.location == NS_NOT_FOUND || range.length == 0L
    }

    override fun suggest(word: String): List<String> =
        onMainThread {
            withAutoreleasePool {
                val language = send(checker, "language")

                val guesses =
                    send(
                        checker,
                        "guessesForWordRange:inString:language:inSpellDocumentWithTag:",
                        NSRange.ByValue(0, word.length.toLong()),
                        nsString(word),
                        language,
                        0L,
                    )
                // A nil array means there are no guesses.
                if (guesses == null) return@withAutoreleasePool emptyList<String>()

                // Entries whose UTF-8 copy comes back null are dropped.
                val count = sendLong(guesses, "count")
                (0L until count).mapNotNull { index ->
                    send(guesses, "objectAtIndex:", index)?.let { kotlinString(it) }
                }
            }
        }

    companion object {
        /** `NSNotFound`, which is `NSIntegerMax`. */
        private const val NS_NOT_FOUND = Long.MAX_VALUE

        /**
         * These are lazy, so the native libraries load on first use rather than when the class is
         * first touched.
         */
        private val objc: ObjC by lazy { Native.load("objc", ObjC::class.java) }

        /** `objc_msgSend`, invoked with whatever return type the message has. */
        private val msgSend: Function by lazy { Function.getFunction("objc", "objc_msgSend") }

        private val system: LibSystem by lazy { Native.load("System", LibSystem::class.java) }

        /** The main dispatch queue, where [onMainThread] sends its work. */
        private val mainQueue: Pointer by lazy {
            // The main queue is this global's address. dispatch_get_main_queue is a macro and has
            // no symbol to call.
            NativeLibrary.getInstance("System").getGlobalVariableAddress("_dispatch_main_q")
        }

        /**
         * This map is not locked. Every send runs inside onMainThread, so it is only used from the
         * main thread.
         */
        private val selectors = HashMap<String, Pointer>()

        private val nsStringClass: Pointer by lazy {
            objc.objc_getClass("NSString") ?: error("NSString is not loaded")
        }

        /** The work [trampoline] runs on the main thread; a C callback cannot capture it. */
        private var pending: (() -> Unit)? = null

        /** Handed to `dispatch_sync_f`; runs [pending]. */
        private val trampoline =
            object : DispatchFunction {
                // The context is unused because the work travels through pending instead.
                override fun invoke(context: Pointer?) {
                    pending?.invoke()
                }
            }

        /**
         * Builds a checker on the shared `NSSpellChecker` and tests it on a common word, a
         * nonsense word and a typo. Throws if the checker is missing or answers wrongly.
         */
        fun create(): MacSpellChecker {
            val shared =
                onMainThread {
                    val type = objc.objc_getClass("NSSpellChecker") ?: error("NSSpellChecker is not loaded")
                    send(type, "sharedSpellChecker") ?: error("No shared NSSpellChecker")
                }
            val checker = MacSpellChecker(shared)
            // This is the self-test. The suggest result is thrown away; the call is only there so
            // a failing suggest throws here.
            check(checker.isCorrect("spelling")) { "NSSpellChecker rejected a common word" }
            check(!checker.isCorrect(SELF_TEST_NONSENSE)) { "NSSpellChecker accepted nonsense" }
            checker.suggest("speling")
            return checker
        }

        /** Runs [block] on the main thread and waits for its result; directly when already there. */
        private fun <T> onMainThread(block: () -> T): T {
            // A dispatch_sync onto the main queue from the main thread itself would deadlock.
            if (system.pthread_main_np() != 0) return block()

            var result: Result<T>? = null
            // Catching here keeps exceptions from crossing the native callback. They are rethrown
            // on the calling thread.
            pending = { result = runCatching(block) }
            try {
                system.dispatch_sync_f(mainQueue, null, trampoline)
            } finally {
                // Clearing pending drops the closure and what it captured once the call is done.
                pending = null
            }
            val outcome = result ?: error("The main thread did not run the spell check")
            return outcome.getOrThrow()
        }

        /** Runs [block] inside an autorelease pool, so the objects made for it are released. */
        private fun <T> withAutoreleasePool(block: () -> T): T {
            val pool = objc.objc_autoreleasePoolPush()
            try {
                return block()
            } finally {
                // The pool is popped even when the block throws.
                objc.objc_autoreleasePoolPop(pool)
            }
        }

        private fun selector(name: String): Pointer = selectors.getOrPut(name) { objc.sel_registerName(name) }

        /** A message send whose result is an object pointer. */
        private fun send(
            receiver: Pointer,
            selector: String,
            vararg args: Any?,
        ): Pointer? =
            msgSend.invokePointer(arrayOf(receiver, selector(selector), *args))

        /** For the messages that return an `NSInteger` rather than a pointer. */
        private fun sendLong(
            receiver: Pointer,
            selector: String,
            vararg args: Any?,
        ): Long =
            msgSend.invokeLong(arrayOf(receiver, selector(selector), *args))

        /** For the messages that return an `NSRange` struct by value. */
        private fun sendRange(
            receiver: Pointer,
            selector: String,
            vararg args: Any?,
        ): NSRange {
            // The ByValue class tells JNA that objc_msgSend returns the struct by value.
            val result = msgSend.invoke(NSRange.ByValue::class.java, arrayOf(receiver, selector(selector), *args))
            return result as NSRange
        }

        /** Makes an autoreleased NSString from [value]'s UTF-8 bytes. */
        private fun nsString(value: String): Pointer {
            val bytes = value.toByteArray(Charsets.UTF_8)
            val buffer = Memory(bytes.size + 1L) // Room for the NUL terminator.
            buffer.write(0, bytes, 0, bytes.size)
            buffer.setByte(bytes.size.toLong(), 0)
            // A nil NSString throws here instead of passing a null receiver on.
            return checkNotNull(send(nsStringClass, "stringWithUTF8String:", buffer)) { "Could not make an NSString" }
        }

        /** Copies an NSString out, as UTF-8. */
        private fun kotlinString(nsString: Pointer): String? = send(nsString, "UTF8String")?.getString(0, "UTF-8")
    }

    private interface ObjC : Library {
        fun objc_getClass(name: String): Pointer?

        fun sel_registerName(name: String): Pointer

        fun objc_autoreleasePoolPush(): Pointer

        fun objc_autoreleasePoolPop(pool: Pointer)
    }

    private interface LibSystem : Library {
        /** Runs [work] on [queue] and waits for it. */
        fun dispatch_sync_f(
            queue: Pointer,
            context: Pointer?,
            work: DispatchFunction,
        )

        fun pthread_main_np(): Int
    }

    /** dispatch's `void (*)(void *)`. */
    private interface DispatchFunction : Callback {
        fun invoke(context: Pointer?)
    }

    /**
     * The field order and the 64-bit Longs follow NSRange's C layout: location first, then length.
     */
    @Structure.FieldOrder("location", "length")
    open class NSRange
        constructor(
            @JvmField var location: Long = 0,
            @JvmField var length: Long = 0,
        ) : Structure() {
            // JNA passes and returns a Structure by pointer unless it is marked ByValue.
            class ByValue
                constructor(
                    location: Long = 0,
                    length: Long = 0,
                ) : NSRange(location, length),
                Structure.ByValue
        }
}
