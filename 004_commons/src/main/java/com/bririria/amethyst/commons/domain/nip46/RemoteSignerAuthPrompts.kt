package com.bririria.amethyst.commons.domain.nip46

import com.bririria.amethyst.commons.util.KmpLock
import com.bririria.amethyst.commons.util.isWebLink
import com.bririria.quartz.utils.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Keeps the web pages a NIP-46 remote signer asked the user to open, taken from
 * the `auth_url` of its replies.
 *
 * This class never fetches those pages itself; it only lists them so the user
 * can choose to open them. Only http(s) pages without whitespace or control
 * characters are accepted.
 */
class RemoteSignerAuthPrompts {
    /** One web page a signer is waiting for its holder to open. */
    data class AuthPage(
        val url: String,
        val account: String?,
    )

    private val lock = KmpLock()

    // Counts open requests per page, so one request finishing does not clear
    // a page that other requests are still waiting on.
    private val waiting = LinkedHashMap<AuthPage, Int>()

    // Distinct pages waiting to be opened, newest last, capped at MAX_PENDING.
    private val _pending = MutableStateFlow<List<AuthPage>>(emptyList())
    val pending: StateFlow<List<AuthPage>> = _pending.asStateFlow()

    /** Queues [url] for the user to open.
     *
     * [url] comes off a signer reply, so anything that is not an http(s) web page
     * is refused.
     */
    fun report(
        url: String,
        account: String? = null,
    ) {
        /**
         * Checked before taking the lock, so a refused url leaves no count and no list entry
         * behind.
         */
        if (!isWebPage(url)) {
            Log.w(TAG) { "Ignored a remote signer auth_url that is not an http(s) page" }
            return
        }
        /**
         * The account is part of the key, so the same url reported for two accounts is counted and
         * listed twice.
         */
        val page = AuthPage(url, account)
        lock.withLock {
            // Counted on every report, even when the page is already listed, so each request needs
            // its own settled call.
            waiting[page] = (waiting[page] ?: 0) + 1
            // The same page is listed only once.
            _pending.update { current ->
                if (page in current) current else (current + page).takeLast(MAX_PENDING)
            }
        }
    }

    /** Removes [page] from the pending list. */
    fun dismiss(page: AuthPage) {
        // Only the list changes and the page's count stays, so a later report lists it again and
        // settled still counts down from it.
        _pending.update { it - page }
    }

    /**
     * Ends one request that asked for opening [url]: its reply arrived, it timed out, or it gave up.
     * Clears the notice once the last one tied to that page has finished,
     * however the others turned out.
     */
    fun settled(
        url: String,
        account: String? = null,
    ) {
        val page = AuthPage(url, account)
        lock.withLock {
            // An unknown page counts as one, so left never goes negative and settling it just
            // clears any listing. For example, a count of 2 gives left 1 and the page stays
            // listed, while a count of 1 gives 0 and it is removed.
            val left = (waiting[page] ?: 1) - 1
            if (left > 0) {
                waiting[page] = left
            } else {
                waiting.remove(page)
                _pending.update { it - page }
            }
        }
    }

    companion object {
        private const val TAG = "RemoteSignerAuthPrompts"

        /**
         * Beyond this many distinct pages, takeLast drops the oldest from the list; its count in
         * waiting is kept.
         */
        private const val MAX_PENDING = 5

        /**
         * The only form allowed through: a web link with no whitespace or control characters
         * in it. Anything else is rejected before it is queued for opening.
         */
        fun isWebPage(url: String): Boolean = url.none { it.isWhitespace() || it.isISOControl() } && isWebLink(url)
    }
}
