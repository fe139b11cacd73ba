/*
 * Holds the Buzz DM list screen's reusable composable content: labels and icons for the new-DM and
 * add-member actions, texts for an add-member dialog with a cancel action, and the empty-state
 * card body. Each lambda is a val on a singleton object, so it is built once when the object
 * initializes and the same instance is passed on every call. Callers choose a lambda by its
 * receiver type: plain, RowScope or ColumnScope.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.buzz

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.buzz_dm_add_hint
import com.bririria.amethyst.commons.resources.buzz_dm_add_member
import com.bririria.amethyst.commons.resources.buzz_dm_add_member_title
import com.bririria.amethyst.commons.resources.buzz_dm_empty_body
import com.bririria.amethyst.commons.resources.buzz_dm_empty_title
import com.bririria.amethyst.commons.resources.buzz_dm_new
import com.bririria.amethyst.commons.resources.cancel
import com.bririria.amethyst.commons.ui.stringRes

// Shared composable lambdas used by the Buzz DM list screen.
internal object ComposableSingletons {
    /**
     * Resolves the string through stringRes each time it composes, rather than once when the
     * object initializes.
     */
    val `lambda$901315633`: @Composable () -> Unit = {
        Text(stringRes(Res.string.buzz_dm_new))
    }

    /**
     * The null contentDescription leaves the icon unlabelled for accessibility, so a nearby text
     * label has to name the action.
     */
    val `lambda$13278096`: @Composable () -> Unit = {
        Icon(MaterialSymbols.Add, contentDescription = null)
    }

    val `lambda$-1053792520`: @Composable () -> Unit = {
        Text(stringRes(Res.string.buzz_dm_add_member))
    }

    /**
     * The size is fixed at 20.dp here, while the Add icon above takes its default size.
     */
    val `lambda$50622715`: @Composable () -> Unit = {
        Icon(MaterialSymbols.PersonAdd, contentDescription = null, modifier = Modifier.size(20.dp))
    }

    /**
     * The RowScope receiver restricts this lambda to row-based slots, such as Material 3 button
     * content, even though its body uses nothing from the scope.
     */
    val `lambda$145723102`: @Composable RowScope.() -> Unit = {
        Text(stringRes(Res.string.buzz_dm_add_member))
    }

    val `lambda$-1259468576`: @Composable RowScope.() -> Unit = {
        Text(stringRes(Res.string.cancel))
    }

    /**
     * Title text for the add-member dialog; the hint below gives the dialog's guidance text.
     */
    val `lambda$-1992546715`: @Composable () -> Unit = {
        Text(stringRes(Res.string.buzz_dm_add_member_title))
    }

    val `lambda$355795200`: @Composable () -> Unit = {
        Text(stringRes(Res.string.buzz_dm_add_hint))
    }

    // Empty-state card content: circular send icon, title and body text.
    val `lambda$244351297`: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier.fillMaxWidth().padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A 56.dp circle filled with primaryContainer holds a 28.dp icon, half its diameter,
            // centred on both axes.
            Box(
                modifier = Modifier.size(56.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primaryContainer),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    MaterialSymbols.AutoMirrored.Send,
                    contentDescription = null,
                    modifier = Modifier.size(28.dp),
                    tint = MaterialTheme.colorScheme.onPrimaryContainer,
                )
            }
            // The title is bold at titleMedium; the body below uses a lighter onSurfaceVariant
            // colour at bodyMedium to read as secondary.
            Text(
                text = stringRes(Res.string.buzz_dm_empty_title),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                text = stringRes(Res.string.buzz_dm_empty_body),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
