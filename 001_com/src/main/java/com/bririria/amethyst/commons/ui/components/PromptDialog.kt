/*
 * Builds modal prompt dialogs in Compose, plus a password field meant to sit inside them. The
 * symbol-based PromptDialog turns a MaterialSymbol into a round badge and passes everything else
 * to the badge-based overload. That overload stacks the badge, title, optional description, caller
 * content and the buttons in a scrollable card surface. Whether back press and outside taps close
 * the dialog depends on dismissible. PromptSecretField is a single-line masked field with a
 * show/hide toggle, optional autofocus and a keyboard action chosen by whether onDone is given.
 */
package com.bririria.amethyst.commons.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbol
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.hide_password
import com.bririria.amethyst.commons.resources.show_password
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.ui.theme.CardSurfaces

/**
 * Shared 16dp corner shape, so the confirm button and the secret field have matching corners.
 */
val PromptShape = RoundedCornerShape(16.dp)

/**
 * Convenience overload: isError is only used to pick the badge colours (error container versus
 * primary container) and is not passed on to the other overload.
 */
@Composable
fun PromptDialog(
    symbol: MaterialSymbol,
    title: String,
    description: String?,
    confirmText: String,
    onConfirm: () -> Unit,
    dismissText: String,
    onDismiss: () -> Unit,
    confirmEnabled: Boolean = true,
    isError: Boolean = false,
    dismissible: Boolean = false,
    content: @Composable ColumnScope.() -> Unit = {},
) {
    PromptDialog(
        badge = {
            val badgeColor =
                if (isError) MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.primaryContainer
            val onBadge =
                if (isError) MaterialTheme.colorScheme.onErrorContainer else MaterialTheme.colorScheme.onPrimaryContainer

            Box(
                modifier = Modifier.size(56.dp).background(badgeColor, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The badge is a 56dp circle with a 28dp centred icon. No content description is
                // set, so the title text is what describes the dialog.
                Icon(symbol = symbol, contentDescription = null, modifier = Modifier.size(28.dp), tint = onBadge)
            }
        },
        title = title,
        description = description,
        confirmText = confirmText,
        onConfirm = onConfirm,
        dismissText = dismissText,
        onDismiss = onDismiss,
        confirmEnabled = confirmEnabled,
        dismissible = dismissible,
        content = content,
    )
}

/**
 * General overload that takes any composable as the badge. confirmEnabled and dismissible only
 * affect the buttons and how the dialog can be closed.
 */
@Composable
fun PromptDialog(
    badge: @Composable () -> Unit,
    title: String,
    description: String?,
    confirmText: String,
    onConfirm: () -> Unit,
    dismissText: String,
    onDismiss: () -> Unit,
    confirmEnabled: Boolean = true,
    // When false, back press and taps outside the dialog don't dismiss it;
    // only the explicit confirm / dismiss buttons close it.
    dismissible: Boolean = false,
    content: @Composable ColumnScope.() -> Unit = {},
) {
    // Back press and outside taps are turned off in DialogProperties when dismissible is false.
    // This guard also drops any other dismiss request in that case. It is remembered on both keys,
    // so a new lambda is built when either changes.
    val onDismissAction =
        remember(dismissible, onDismiss) {
            {
                if (dismissible) onDismiss()
            }
        }

    // usePlatformDefaultWidth is false so the platform's fixed dialog width does not apply. The
    // width then comes from the Surface's own modifiers.
    Dialog(
        onDismissRequest = onDismissAction,
        properties =
            DialogProperties(
                dismissOnBackPress = dismissible,
                dismissOnClickOutside = dismissible,
                usePlatformDefaultWidth = false,
            ),
    ) {
        // Padding is applied before widthIn, so the card keeps a 16dp margin from the window edges
        // and is never wider than 400dp.
        Surface(
            modifier = Modifier.padding(16.dp).widthIn(max = 400.dp),
            shape = RoundedCornerShape(28.dp),
            color = CardSurfaces.color,
            border = CardSurfaces.border,
        ) {
            // verticalScroll comes before padding, so the 24dp inset scrolls with the content.
            // Tall content can then scroll on short screens instead of being clipped. Direct
            // children are spaced 16dp apart.
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()).padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                badge()

                Text(
                    text = title,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )

                // A null description leaves out the Text entirely, so no extra 16dp gap appears.
                if (description != null) {
                    Text(
                        text = description,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                    )
                }

                // Caller content runs in this ColumnScope between the description and the buttons,
                // and gets the same centring and spacing.
                content()

                // Inner column with no spacing, so the dismiss text button sits directly under the
                // confirm button.
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The confirm button always calls onConfirm. Closing the dialog is left to the
                    // caller.
                    Button(
                        onClick = onConfirm,
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                        enabled = confirmEnabled,
                        shape = PromptShape,
                        colors = CardSurfaces.mainButtonColors(),
                    ) {
                        Text(text = confirmText, style = MaterialTheme.typography.titleSmall)
                    }

                    // An empty dismissText hides the dismiss button. When it is shown, it calls
                    // onDismiss directly, whatever dismissible is set to.
                    if (dismissText.isNotEmpty()) {
                        TextButton(
                            onClick = onDismiss,
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text(dismissText)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Outlined password-style text field with a "show/hide password" trailing
 * icon.
 *
 * A non-null [error] is shown as supporting text; [isError] defaults to
 * whether [error] is set.
 */
@Composable
fun PromptSecretField(
    value: String,
    label: String,
    onValueChange: (String) -> Unit,
    error: String? = null,
    isError: Boolean = error != null,
    onDone: (() -> Unit)? = null,
    autoFocus: Boolean = false,
) {
    // The field starts masked. This is plain remember, so the toggle goes back to hidden whenever
    // the field leaves composition.
    var visible by remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    // LaunchedEffect keyed on Unit runs once, when the field enters composition with autoFocus
    // true. It does not run again on recomposition.
    if (autoFocus) {
        LaunchedEffect(Unit) {
            try {
                focusRequester.requestFocus()
            } catch (e: IllegalStateException) {
                // The field may not be attached yet; skip focusing.
            }
        }
    }
    // With onDone the keyboard shows a Done action. Without it, Next is used and the field sets no
    // handler for that action.
    val keyboardOptions =
        KeyboardOptions(
            autoCorrectEnabled = false,
            keyboardType = KeyboardType.Password,
            imeAction = if (onDone != null) ImeAction.Done else ImeAction.Next,
        )
    // Keyed on onDone so the Done handler always calls the latest callback.
    val keyboardActions =
        remember(onDone) {
            KeyboardActions(onDone = { onDone?.invoke() })
        }
    // PasswordVisualTransformation only changes how the text is drawn. The value passed to
    // onValueChange is always the real text.
    val visualTransformation: VisualTransformation =
        if (visible) VisualTransformation.None else PasswordVisualTransformation()

    // isError can be true with no message. Supporting text appears only when error is non-null,
    // and the leading lock icon has no content description.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth().focusRequester(focusRequester),
        label = { Text(label) },
        leadingIcon = { Icon(symbol = MaterialSymbols.lock, contentDescription = null) },
        visualTransformation = visualTransformation,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = true,
        shape = PromptShape,
        isError = isError,
        supportingText = error?.let { msg -> { Text(msg) } },
        trailingIcon = {
            IconButton(onClick = { visible = !visible }) {
                // The icon shows what a tap will do: visibilityOff while the text is shown,
                // visibility while it is masked. The content description switches between hide and
                // show to match.
                Icon(
                    symbol = if (visible) MaterialSymbols.visibilityOff else MaterialSymbols.visibility,
                    contentDescription =
                        stringRes(
                            if (visible) Res.string.hide_password else Res.string.show_password,
                        ),
                )
            }
        },
    )
}
