/*
 * Builds what the embedded web engine is served for a napplet: a stable id and origin per app, the
 * script prelude placed before an app document, and the shell page with its
 * Content-Security-Policy. [appId] hashes the profile, author, identifier and account joined by
 * NUL characters, so author `ab` with identifier `c` hashes differently from `a` with `bc`. It
 * keeps 32 hex characters, which fits the 63-character limit of a DNS label. [preludePrefix]
 * writes the domains as a JSON array and rewrites `</script` so the shim cannot close its own tag
 * early. [shell] fills the `<!--head-->` and `<!--app-->` markers of
 * [NappletWebResources.shellHtml]. That page's script forwards only string messages from the
 * frame's window to `window.__nappletBridge`, and posts every bridge message into the frame.
 * [NappletWebResources.shimJs] numbers each request, keeps its promise under that id, and hands
 * id-less messages to the `on` listeners.
 */
package com.bririria.amethyst.commons.napplet

import com.bririria.crypto.sha2.sha256
import com.bririria.quartz.nip01Core.core.toHexKey
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive

/**
 * What the engine sees: the shell document at `https://napplet.local/__shell__`, which frames the
 * app (`#app`) and relays its `postMessage`s to the host bridge, and each app under its own origin
 * `https://<app id>.napplet.local`, which only the host's own handlers answer.
 */
object NappletWebContract {
    /**
     * This host serves the shell, and it is also the parent of every app subdomain.
     * [isInternalHost] matches it exactly or as a dot-prefixed suffix, so `x.napplet.local` is
     * internal while `xnapplet.local` is not.
     */
    const val SHELL_HOST = "napplet.local"

    /** The shell page and its Content-Security-Policy. */
    class Page(
        val html: ByteArray,
        val csp: String,
    )

    /** A DNS label naming the app: its profile, author, site and, where the profile owns its origin, the account. */
    fun appId(
        author: String,
        identifier: String,
        account: String?,
        profile: HostProfile,
    ): String = sha256("${profile.name}\u0000$author\u0000$identifier\u0000${account.orEmpty()}".encodeToByteArray()).toHexKey().take(32)

    fun appOrigin(
        appId: String,
        profile: HostProfile,
    ): String = "https://$appId.$SHELL_HOST"

    /** The shell's host and every app's host are served by the host, never the network. */
    fun isInternalHost(host: String): Boolean = host == SHELL_HOST || host.endsWith(".$SHELL_HOST")

    /** Put before an app document: the NAP domains it may use, then the transport [shimJs]. */
    fun preludePrefix(
        shimJs: String,
        declaredDomains: List<String>,
        isNapplet: Boolean,
        injectsNip07: Boolean,
        imeProxy: Boolean,
    ): ByteArray =
        (
            "<script>window.__nappletDomains=${JsonArray(declaredDomains.map(::JsonPrimitive))};" +
                "window.__nappletIsNapplet=$isNapplet;window.__nappletNip07=$injectsNip07;window.__nappletImeProxy=$imeProxy;</script>" +
                "<script>${shimJs.replace("</script", "<\\/script")}</script>"
        ).encodeToByteArray()

    /** Put before a webxdc app's documents: the host's `window.webxdc`. */
    fun webxdcPrelude(): ByteArray = "<script src=\"/webxdc.js\"></script>".encodeToByteArray()

    /**
     * `&` is replaced first, so the entities added by the later replacements are not escaped
     * again: `a<b & "c"` becomes `a&lt;b &amp; &quot;c&quot;`. This is enough for a double-quoted
     * attribute value, which is how [shell] uses it.
     */
    private fun escapeAttribute(text: String) = text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;")

    /**
     * The shell: [shellHtml] with [shellHead] in its head and the app's frame in its body. A
     * napplet's document ([artifactParts]: prelude and index) is inlined as the frame's `srcdoc`;
     * any other app loads from [appOrigin].
     */
    fun shell(
        shellHtml: ByteArray,
        profile: HostProfile,
        appOrigin: String,
        artifactParts: List<ByteArray>?,
        shellHead: String,
    ): Page {
        // For NAPPLET the frame lacks `allow-same-origin`, so its document runs in an opaque
        // origin with no reach into the shell's storage or DOM. It also lacks `allow-popups`;
        // every other profile keeps both.
        val sandbox = if (profile == HostProfile.NAPPLET) "allow-scripts allow-forms allow-modals" else "allow-scripts allow-forms allow-modals allow-same-origin allow-popups"
        val frame =
            if (artifactParts != null) {
                // Each part is decoded as UTF-8 on its own and the texts are then joined, so a
                // part must not split a multi-byte character. The whole document is escaped into
                // `srcdoc`.
                val doc = artifactParts.joinToString("") { it.decodeToString() }
                "<iframe id=\"app\" sandbox=\"$sandbox\" srcdoc=\"${escapeAttribute(doc)}\"></iframe>"
            } else {
                "<iframe id=\"app\" sandbox=\"$sandbox\" src=\"$appOrigin/\"></iframe>"
            }
        // The two markers are swapped by plain text replacement, so a shell without them gets no
        // head additions and no frame.
        val html =
            shellHtml
                .decodeToString()
                .replace("<!--head-->", shellHead)
                .replace("<!--app-->", frame)
        // An inlined `srcdoc` frame is covered by `'self'`, while a frame loaded by URL needs its
        // app origin listed. `about:` and `data:` are allowed in both cases.
        val frameSrc = if (artifactParts != null) "'self'" else appOrigin
        return Page(html.encodeToByteArray(), "default-src 'none'; script-src 'unsafe-inline'; style-src 'unsafe-inline'; frame-src $frameSrc about: data:")
    }
}

/** The shell document and the transport script the app documents get. */
object NappletWebResources {
    /**
     * The shell relays messages between the app frame and the host bridge
     * (`window.__nappletBridge`, which the session installs in `<!--head-->`).
     */
    fun shellHtml(): ByteArray =
        (
            "<!doctype html><html><head><meta charset=\"utf-8\"><!--head-->" +
                "<style>html,body{margin:0;height:100%;background:transparent}#app{border:0;width:100%;height:100%}</style></head><body><!--app-->" +
                "<script>(function(){var f=document.getElementById('app'),b=window.__nappletBridge;if(!b||!f)return;" +
                "window.addEventListener('message',function(e){if(e.source===f.contentWindow&&typeof e.data==='string')b.postMessage(e.data);});" +
                "b.onmessage=function(m){if(f.contentWindow)f.contentWindow.postMessage(m.data,'*');};})();</script></body></html>"
        ).encodeToByteArray()

    /**
     * `window.napplet.request(type, fields)` sends `{type, id, …fields}` to the shell and resolves
     * with the reply of that id; `window.napplet.on(type, fn)` hears pushed messages.
     */
    fun shimJs(): ByteArray =
        (
            "(function(){if(window.napplet)return;var n=0,wait={},subs={};" +
                "window.addEventListener('message',function(e){var m;try{m=JSON.parse(e.data);}catch(_){return;}" +
                "if(m.id!=null&&wait[m.id]){var w=wait[m.id];delete wait[m.id];m.error?w[1](new Error(m.error)):w[0](m);return;}" +
                "(subs[m.type]||[]).forEach(function(f){f(m);});});" +
                "window.napplet={domains:window.__nappletDomains||[],request:function(type,fields){var id=String(++n);" +
                "var msg=Object.assign({},fields||{},{type:type,id:id});return new Promise(function(ok,no){wait[id]=[ok,no];" +
                "window.parent.postMessage(JSON.stringify(msg),'*');});},on:function(type,f){(subs[type]=subs[type]||[]).push(f);}};" +
                "if(window.__nappletNip07)window.nostr={getPublicKey:function(){return napplet.request('signer.getPublicKey').then(function(r){return r.pubkey;});}," +
                "signEvent:function(e){return napplet.request('signer.signEvent',{event:e}).then(function(r){return r.value;});}};})();"
        ).encodeToByteArray()
}
