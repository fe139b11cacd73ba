/*
 * Holds fixed composable blocks for a relay-auth settings screen: empty-state cards, section
 * headers framed by spacers, a spacer, close icons, grey description lines and a lock icon. Each
 * val stores a lambda that reads no outside state, so callers reuse the same instance instead of
 * building a new one. The receiver type sets where each block can run: LazyItemScope blocks go in
 * lazy-list items, ColumnScope and RowScope blocks go in column or row content, and receiver-less
 * blocks go in plain slots. Every string is fetched through stringRes each time its block
 * composes.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.relayauth

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.relay_auth_blocked_row_desc
import com.bririria.amethyst.commons.resources.relay_auth_blocked_section
import com.bririria.amethyst.commons.resources.relay_auth_forget_session
import com.bririria.amethyst.commons.resources.relay_auth_no_blocked
import com.bririria.amethyst.commons.resources.relay_auth_no_exceptions
import com.bririria.amethyst.commons.resources.relay_auth_no_recent
import com.bririria.amethyst.commons.resources.relay_auth_recent_section
import com.bririria.amethyst.commons.resources.relay_auth_remove_exception
import com.bririria.amethyst.commons.resources.relay_auth_session_row_desc
import com.bririria.amethyst.commons.resources.relay_auth_session_section
import com.bririria.amethyst.commons.ui.stringRes

/**
 * Being internal, these blocks can be referenced only from inside this module.
 */
internal object ComposableSingletonsRelayAuthSettingsScreen {
    /**
     * Takes the same shape as the no-blocked and no-recent cards further down, so only the string
     * resource differs.
     */
    val `lambda$-813953918`: @Composable (LazyItemScope.() -> Unit) =
        @Composable { EmptyCard(stringRes(Res.string.relay_auth_no_exceptions)) }

    /**
     * Each section header uses 20dp above and 8dp below, which is 28dp of space in total around
     * the title; the blocked and recent headers repeat this.
     */
    val `lambda$2062803577`: @Composable (LazyItemScope.() -> Unit) =
        @Composable {
            Spacer(Modifier.height(20.dp))
            GroupHeader(stringRes(Res.string.relay_auth_session_section))
            Spacer(Modifier.height(8.dp))
        }

    val `lambda$1292990558`: @Composable (LazyItemScope.() -> Unit) =
        @Composable {
            Spacer(Modifier.height(20.dp))
            GroupHeader(stringRes(Res.string.relay_auth_blocked_section))
            Spacer(Modifier.height(8.dp))
        }

    val `lambda$606390522`: @Composable (LazyItemScope.() -> Unit) =
        @Composable {
            EmptyCard(stringRes(Res.string.relay_auth_no_blocked))
        }

    val `lambda$-163422497`: @Composable (LazyItemScope.() -> Unit) =
        @Composable {
            Spacer(Modifier.height(20.dp))
            GroupHeader(stringRes(Res.string.relay_auth_recent_section))
            Spacer(Modifier.height(8.dp))
        }

    val `lambda$-850022533`: @Composable (LazyItemScope.() -> Unit) =
        @Composable {
            EmptyCard(stringRes(Res.string.relay_auth_no_recent))
        }

    /**
     * Emits only a 16dp vertical gap with no content.
     */
    val `lambda$-1619835552`: @Composable (LazyItemScope.() -> Unit) =
        @Composable {
            Spacer(Modifier.height(16.dp))
        }

    /**
     * Differs from the forget-session icon below only in its description string.
     */
    val `lambda$-1575914158`: @Composable () -> Unit =
        @Composable {
            Icon(MaterialSymbols.Close, stringRes(Res.string.relay_auth_remove_exception))
        }

    /**
     * The ColumnScope receiver means this can only be invoked with a column scope, which places
     * the line under a row's title; 13sp, onSurfaceVariant and 2dp top padding set it apart as
     * secondary text.
     */
    val `lambda$-1550949767`: @Composable (ColumnScope.() -> Unit) =
        @Composable {
            Text(
                text = stringRes(Res.string.relay_auth_session_row_desc),
                fontSize = 13.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 2.dp),
            )
        }

    val `lambda$-941722466`: @Composable () -> Unit =
        @Composable {
            Icon(MaterialSymbols.Close, stringRes(Res.string.relay_auth_forget_session))
        }

    /**
     * Styled the same as the session row description above, so a style change should be made to
     * both.
     */
    val `lambda$659243644`: @Composable (ColumnScope.() -> Unit) =
        @Composable {
            Text(
                text = stringRes(Res.string.relay_auth_blocked_row_desc),
                fontSize = 13.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 2.dp),
            )
        }

    /**
     * Passing a null contentDescription gives the icon no label of its own, and 12dp end padding
     * separates it from the next element in the row.
     */
    val `lambda$-271269483`: @Composable (RowScope.() -> Unit) =
        @Composable {
            Icon(
                symbol = MaterialSymbols.Lock,
                contentDescription = null,
                modifier = Modifier.padding(end = 12.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
}
