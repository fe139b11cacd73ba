// Stands in for the embedded Chromium view of a napplet session where no Chromium runs (Arm64 has
// no JCEF natives) or where the setting asks for it (tests, on every machine): it loads the
// session's pages through the session's own resource handler and shows their title and text
// plainly; it runs no JavaScript, so a bridge message is posted here as the page would post it
// (the text field, or postMessage), and the session's replies are listed. README, "Stand-ins".
package com.bririria.stubs.chromium

import com.bririria.amethyst.commons.napplet.NappletSiteServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.awt.BorderLayout
import javax.swing.DefaultListModel
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.SwingUtilities

/** Whether the stand-in replaces Chromium: `AMETHYST_CHROMIUM=standin` (or `-Damethyst.chromium=standin`), and on Arm64 always. */
object StandInChromium {
    const val SETTING = "AMETHYST_CHROMIUM"

    fun chosen(): Boolean =
        (System.getProperty("amethyst.chromium") ?: System.getenv(SETTING)) == "standin" ||
            System.getProperty("os.arch") in setOf("aarch64", "arm64")
}

class StandInChromiumView(
    private val scope: CoroutineScope,
    /** The session's resource handler: the response for a GET of a URL (and whether HTML is accepted). */
    private val serve: suspend (url: String, acceptsHtml: Boolean) -> NappletSiteServer.Response?,
    /** The bridge's postMessage into the session. */
    private val post: (String) -> Unit,
) {
    private val mutableTitle = MutableStateFlow("")
    val title: StateFlow<String> = mutableTitle.asStateFlow()

    private val mutableText = MutableStateFlow("")
    val text: StateFlow<String> = mutableText.asStateFlow()

    private val mutableReplies = MutableStateFlow<List<String>>(emptyList())

    /** What the session sent to the page, in order. */
    val replies: StateFlow<List<String>> = mutableReplies.asStateFlow()

    private val titleLabel = JLabel()
    private val textArea = JTextArea(8, 40).apply { isEditable = false; lineWrap = true; wrapStyleWord = true }
    private val replyList = DefaultListModel<String>()
    private val input = JTextField()

    /** The view a window shows: the page's title and text, a field to post a bridge message, the replies. */
    val component: JComponent =
        JPanel(BorderLayout()).apply {
            name = "standin-chromium"
            add(titleLabel, BorderLayout.NORTH)
            add(JSplitPane(JSplitPane.VERTICAL_SPLIT, JScrollPane(textArea), JScrollPane(JList(replyList))).apply { resizeWeight = 0.6 }, BorderLayout.CENTER)
            add(
                JPanel(BorderLayout()).apply {
                    add(JLabel("Bridge message: "), BorderLayout.WEST)
                    add(input, BorderLayout.CENTER)
                    add(JButton("Post").apply { addActionListener { postMessage(input.text); input.text = "" } }, BorderLayout.EAST)
                },
                BorderLayout.SOUTH,
            )
        }

    /** Loads [url] (the shell) and the app document it frames. */
    fun load(url: String) {
        scope.launch {
            // Only a 200 answer is shown; Chromium would render the body of any other status, such
            // as a 404 page, instead of a fixed "Not found".
            val shell = serve(url, true)?.takeIf { it.status == 200 }?.readBody()?.decodeToString() ?: return@launch showPage("Not found", url)
            val frame = FRAME.find(shell)
            val app =
                when {
                    frame == null -> shell
                    // Only four entities are undone here, while Chromium's HTML parser decodes
                    // every character reference in an attribute value.
                    frame.groupValues[1] == "srcdoc" -> unescapeAttribute(frame.groupValues[2])
                    else -> serve(frame.groupValues[2], true)?.readBody()?.decodeToString().orEmpty()
                }
            // The title shown comes from the framed app, whereas Chromium's page title is the top
            // document's.
            showPage(TITLE.find(app)?.groupValues?.get(1)?.trim().orEmpty(), plainText(app))
        }
    }

    /** Posts [message] as the page's `window.__nappletBridge.postMessage` would. */
    fun postMessage(message: String) {
        if (message.isNotBlank()) post(message)
    }

    /** The session's messages to the page's `onmessage`. */
    fun deliver(payloads: List<String>) {
        mutableReplies.update { it + payloads }
        SwingUtilities.invokeLater { payloads.forEach(replyList::addElement) }
    }

    private fun showPage(
        title: String,
        text: String,
    ) {
        mutableTitle.value = title
        mutableText.value = text
        SwingUtilities.invokeLater {
            titleLabel.text = title
            textArea.text = text
        }
    }

    private companion object {
        val FRAME = Regex("<iframe id=\"app\"[^>]*?\\s(srcdoc|src)=\"([^\"]*)\"")
        val TITLE = Regex("<title>(.*?)</title>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
        val SCRIPTS = Regex("<(script|style)[^>]*>.*?</\\1>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
        val TAGS = Regex("<[^>]+>")

        fun unescapeAttribute(text: String) = text.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")

        fun plainText(html: String) =
            html.replace(SCRIPTS, " ").replace(TITLE, " ").replace(TAGS, " ").replace("&nbsp;", " ").replace(Regex("\\s+"), " ").trim()
    }
}
