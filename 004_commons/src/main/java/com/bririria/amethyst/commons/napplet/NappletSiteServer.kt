package com.bririria.amethyst.commons.napplet

import com.bririria.amethyst.commons.napplet.blobs.NappletFiles
import com.bririria.quartz.utils.Log

import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.io.SequenceInputStream

import kotlinx.coroutines.flow.StateFlow

/**
 * Serves a single napplet artifact's files to its sandboxed WebView: the shell page
 * and the artifact's own files under [appOrigin], through [serve].
 *
 * This class speaks no WebView API.
 */
class NappletSiteServer(
    private val blobs: NappletFiles,
    /** The shell document, already loaded. */
    private val shellHtml: ByteArray,
    /** The transport JS, already loaded. */
    private val shimJs: String,
    /** The origin the artifact being served lives under. */
    private val appOrigin: String,
    /** Which wrapping this artifact runs in, and so which API it sees. */
    private val profile: HostProfile,
    /** The hosts the napplet declares it requests over. */
    private val declaredDomains: List<String>,
    /** Passed through to [NappletWebContract.preludePrefix]. */
    private val imeProxy: Boolean = false,
    /** Extra host markup to splice into the shell `<head>`. */
    private val shellHead: String = "",
) {
    /**
     * The HTML prepended to an artifact document, built once on first use. The webxdc
     * profile gets its own prelude; every other profile gets the shim prelude.
     */
    private val prelude: ByteArray by lazy {
        // Built lazily, so the prelude is only assembled for a server that actually serves a shell
        // or an HTML document, and then only once.
        if (profile == HostProfile.WEBXDC) {
            NappletWebContract.webxdcPrelude()
        } else {
            NappletWebContract.preludePrefix(shimJs, declaredDomains, profile == HostProfile.NAPPLET, profile.injectsNip07, imeProxy)
        }
    }

    /**
     * One response, streamable.
     *
     * [source] constructs a **fresh** stream per call rather than holding one, so the
     * body can be opened more than once.
     */
    class Response(
        val status: Int,
        val reason: String,
        val mime: String,
        /** `null` for binary; named so the header is `text/html; charset=utf-8`. */
        val charset: String?,
        val headers: Map<String, String>,
        val length: Long,
        private val source: () -> InputStream,
    ) {
        /** Buffered convenience for small, in-memory bodies. */
        constructor(
            status: Int,
            reason: String,
            mime: String,
            charset: String?,
            headers: Map<String, String>,
            body: ByteArray,
        ) : this(status, reason, mime, charset, headers, body.size.toLong(), { ByteArrayInputStream(body) })

        /**
         * For example, mime "text/html" with charset "utf-8" gives "text/html; charset=utf-8", and
         * a null charset gives just the mime.
         */
        val contentType: String get() = if (charset != null) "$mime; charset=$charset" else mime

        /** Opens a fresh stream — caller owns and must close it. */
        fun open(): InputStream = source()

        /** Reads the whole body into memory. */
        fun readBody(): ByteArray = open().use { it.readBytes() }
    }

    /** Whether the artifact store can serve [requestPath]. */
    suspend fun isAvailable(requestPath: String): Boolean = blobs.isAvailable(requestPath)

    /** Releases the open artifact store. */
    fun close() = blobs.close()

    /** The artifact's download progress, as reported by the store. */
    val download: StateFlow<NappletDownloadProgress?> get() = blobs.download

    /**
     * @param method the request's HTTP method; only GET is served.
     * @param url the full request url.
     * @param acceptsHtml whether the request tolerates HTML; an undeclared route is
     *   then answered with the index document.
     * @return the response, or `null` when the url is off-origin and the profile
     *   leaves it to the caller.
     */
    suspend fun serve(method: String, url: String, acceptsHtml: Boolean): Response? {
        if (!method.equals("GET", ignoreCase = true)) {
            // Non-GET requests on the shell or the artifact's own origin are refused;
            // off-origin ones are left to the caller when the profile allows that.
            val internal = url == "https://napplet.local/__shell__" ||
                url == appOrigin ||
                url.startsWith("$appOrigin/")
            // Off-origin non-GET requests go back to the caller as null only when the profile
            // allows off-origin requests. Internal ones always get 405.
            return if (!internal && profile.allowsOffOrigin) null else methodNotAllowed()
        }

        // Only IOException is turned into a 502. Any other exception from the store or the
        // contract propagates to the caller.
        return try {
            when {
                url == "https://napplet.local/__shell__" -> shell()
                url == appOrigin || url.startsWith("$appOrigin/") -> appResource(url, acceptsHtml)
                // Off-origin urls are left to the caller only on a profile that allows them.
                profile.allowsOffOrigin -> null
                else -> notFound()
            }
        } catch (e: IOException) {
            Log.w(TAG, "Could not read $url", e)
            unavailable()
        }
    }

    /**
     * The napplet profile needs the artifact's index inlined into the shell, so a missing index
     * makes the whole shell a 404.
     */
    private suspend fun shell(): Response {
        // On the napplet profile the prelude and the artifact's index are handed to the
        // shell as separate parts; other profiles pass none.
        val artifactParts =
            if (profile == HostProfile.NAPPLET) {
                val artifact = blobs.find(INDEX_PATH) ?: return notFound()
                listOf(prelude, artifact.readBytes())
            } else {
                null
            }
        val page = NappletWebContract.shell(shellHtml, profile, appOrigin, artifactParts, shellHead)
        // The shell's CSP is delivered as a response header.
        return Response(
            200,
            "OK",
            MIME_HTML,
            "utf-8",
            mapOf("Content-Security-Policy" to page.csp) + NO_STORE,
            page.html,
        )
    }

    private suspend fun appResource(
        url: String,
        acceptsHtml: Boolean,
    ): Response {
        // The file path inside the artifact is what follows the origin, without query or fragment.
        val path = url.removePrefix(appOrigin).substringBefore('?').substringBefore('#')
        // A url equal to the origin, or one followed only by a query, leaves an empty path. For
        // example, "$appOrigin?x=1" becomes "" and then "/".
        val requestPath = path.ifEmpty { "/" }

        var blob = blobs.find(requestPath)
        // The listed check must come before the HTML fallback. Otherwise a declared but
        // not-yet-downloaded file would be answered with the index document instead of a 502.
        if (blob == null) {
            // A declared file that is not here yet is a 502, not a 404.
            if (blobs.isListed(requestPath)) return unavailable()
            // An undeclared route requested as HTML falls back to the index, so the
            // page's own router can read the path.
            if (!acceptsHtml || requestPath == "/") return notFound()
            // The "/" request path is excluded above, so this repeat lookup never runs twice for
            // the same path. If "/" is also missing, the next line returns 404.
            blob = blobs.find("/")
        }
        val resolved = blob ?: return notFound()

        val (mime, charset) = splitContentType(resolved.contentType)
        // Stamp the profile's CSP only when it has one.
        val extra = profile.appCsp?.let { mapOf("Content-Security-Policy" to it) }.orEmpty()
        // HTML documents get the prelude prepended; a fresh stream is built per open.
        return if (mime.equals(MIME_HTML, ignoreCase = true)) {
            // The length must count both parts of the concatenated stream. For example, a 300-byte
            // prelude before a 1,000-byte file gives 1,300.
            Response(200, "OK", mime, charset, extra + NO_STORE, prelude.size + resolved.length,
            { SequenceInputStream(ByteArrayInputStream(prelude), resolved.open()) })
        } else {
            // A method reference, so every open() asks the store for a new stream rather than
            // reusing a consumed one.
            Response(200, "OK", mime, charset, extra + NO_STORE, resolved.length, resolved::open)
        }
    }

    companion object {
        /** The profile-wrapped document. */
        const val INDEX_PATH = "/index.html"

        const val MIME_HTML = "text/html"

        private const val TAG = "NappletSiteServer"

        /**
         * Attached to every 200 response from this server, both shell and artifact files.
         */
        private val NO_STORE = mapOf("Cache-Control" to "no-store")

        fun notFound() = Response(404, "Not Found", "text/plain", "utf-8", emptyMap(), ByteArray(0))

        private fun methodNotAllowed() =
            Response(405, "Method Not Allowed", "text/plain", "utf-8", mapOf("Allow" to "GET"), ByteArray(0))

        // 502, not 404: the path is valid, its bytes are not here yet.
        fun unavailable() =
            Response(502, "Bad Gateway", "text/plain", "utf-8", emptyMap(), ByteArray(0))

        /**
         * Splits a Content-Type into its mime type and charset. Text, JavaScript and
         * JSON types without an explicit charset default to utf-8.
         */
        fun splitContentType(contentType: String): Pair<String, String?> {
            // For example, "text/css" gives ("text/css", "utf-8"), "image/png" gives ("image/png",
            // null), and "" gives ("application/octet-stream", null).
            val mime = contentType.substringBefore(';').trim().ifEmpty { "application/octet-stream" }
            // An explicit charset wins over the default. For example, "text/html; charset=UTF-8"
            // keeps "UTF-8".
            val charset =
                contentType.substringAfter("charset=", "").trim().ifEmpty { null }
                    ?: if (mime.startsWith("text/") || mime.endsWith("javascript") || mime.endsWith("json")) "utf-8" else null
            return mime to charset
        }
    }
}
