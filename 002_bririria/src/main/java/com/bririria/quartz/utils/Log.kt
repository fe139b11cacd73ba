package com.bririria.quartz.utils

/**
 * Tagged log lines on standard error. The lambda forms build their message only when the level is
 * on; debug lines show when the `amethyst.debug` system property is true.
 */
object Log {
    private val debugOn: Boolean get() = System.getProperty("amethyst.debug") == "true"

    fun d(tag: String, message: String, throwable: Throwable? = null) {
        if (debugOn) write("D", tag, message, throwable)
    }

    fun d(tag: String, message: () -> String) {
        if (debugOn) write("D", tag, message(), null)
    }

    fun i(tag: String, message: String, throwable: Throwable? = null) = write("I", tag, message, throwable)

    fun i(tag: String, message: () -> String) = write("I", tag, message(), null)

    fun w(tag: String, message: String, throwable: Throwable? = null) = write("W", tag, message, throwable)

    fun w(tag: String, message: () -> String) = write("W", tag, message(), null)

    fun e(tag: String, message: String, throwable: Throwable? = null) = write("E", tag, message, throwable)

    private fun write(level: String, tag: String, message: String, throwable: Throwable?) {
        System.err.println("$level/$tag: $message" + (throwable?.let { " ($it)" } ?: ""))
    }
}
