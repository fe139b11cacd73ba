package com.bririria.amethyst.commons.account.ui

import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.style.TextAlign
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.bririria.amethyst.commons.domain.nip46.RemoteSignerAuthPrompts
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.remote_signer_auth_body
import com.bririria.amethyst.commons.resources.remote_signer_auth_cannot_open
import com.bririria.amethyst.commons.resources.remote_signer_auth_for_account
import com.bririria.amethyst.commons.resources.remote_signer_auth_later
import com.bririria.amethyst.commons.resources.remote_signer_auth_open
import com.bririria.amethyst.commons.resources.remote_signer_auth_title
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.ui.components.PromptDialog
import com.bririria.quartz.utils.Log
import java.util.concurrent.CancellationException

/**
 * Surfaces the approval URL a NIP-46 remote signer asks the user to open.
 *
 * Renders nothing until a signer reports a URL. Pending requests surface one after
 * another, each with the name of the account it belongs to. Dismissing only forgets
 * the request (see [RemoteSignerAuthPrompts]).
 */
@Composable
fun RemoteSignerAuthPrompt(prompts: RemoteSignerAuthPrompts) {
    val pending by prompts.pending.collectAsStateWithLifecycle()
    // Only the oldest pending request is shown. Dismissing it lets the next one take its place,
    // and an empty list renders nothing.
    val page = pending.firstOrNull() ?: return

    val url = page.url
    val uriHandler = LocalUriHandler.current
    // Keyed on the page so a failed open on one request does not carry its error line over to the
    // next one.
    val cannotOpen = remember(page) { mutableStateOf(false) }

    // Names the account behind the URL, falling back to its short hex when the user
    // is not in the cache.
    val account = page.account
    val accountName =
        remember(account) {
            // A null account yields a null name, which hides the account line below. Otherwise an
            // uncached user shows the first 8 characters of the key.
            account?.let { LocalCache.getUserIfExists(it)?.toBestDisplayName() ?: it.take(8) }
        }

    val onOpen =
        remember(uriHandler, url, prompts, page, cannotOpen) {
            {
                try {
                    uriHandler.openUri(url)
                    // Dismissed only after openUri returns. If it throws, the page stays pending
                    // and visible.
                    prompts.dismiss(page)
                } catch (e: CancellationException) {
                    // Never swallow cancellation.
                    throw e
                } catch (e: Exception) {
                    // No app takes the link. Keep the prompt open with the URL still
                    // readable so the user can type it into a browser.
                    Log.w("RemoteSignerAuthPrompt", "Could not open the signer's auth page", e)
                    cannotOpen.value = true
                }
            }
        }

    // Later drops the request the same way a successful open does, with no retry.
    val onLater = remember(prompts, page) { { prompts.dismiss(page) } }

    PromptDialog(
        symbol = MaterialSymbols.Key,
        title = stringRes(Res.string.remote_signer_auth_title),
        description = stringRes(Res.string.remote_signer_auth_body),
        confirmText = stringRes(Res.string.remote_signer_auth_open),
        onConfirm = onOpen,
        dismissText = stringRes(Res.string.remote_signer_auth_later),
        onDismiss = onLater,
    ) {
        if (accountName != null) {
            Text(
                stringRes(Res.string.remote_signer_auth_for_account, accountName),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Selectable so it can be copied into a browser.
        SelectionContainer {
            Text(
                url,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Set only by a failed open for the current page, next to the still-selectable URL.
        if (cannotOpen.value) {
            Text(
                stringRes(Res.string.remote_signer_auth_cannot_open),
                color = MaterialTheme.colorScheme.error,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
