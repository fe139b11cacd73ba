package com.bririria.amethyst.commons.ui.search

import androidx.compose.foundation.text.input.OutputTransformation
import androidx.compose.foundation.text.input.TextFieldBuffer
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import com.bririria.amethyst.commons.search.QuerySerializer
import com.bririria.quartz.nip01Core.core.isValid
import com.bririria.quartz.nip19Bech32.Nip19Parser
import com.bririria.quartz.nip19Bech32.entities.NPub

/** How tokens are drawn in the search field. */
@Immutable
data class SearchTokenStyles(
    val token: SpanStyle,
    val hashtag: SpanStyle,
)

@Composable
fun rememberSearchTokenStyles(): SearchTokenStyles {
    val colors = MaterialTheme.colorScheme
    return remember(colors) {
        SearchTokenStyles(
            token = SpanStyle(color = colors.primary, background = colors.primaryContainer.copy(alpha = 0.35f), fontWeight = FontWeight.Medium),
            hashtag = SpanStyle(color = colors.primary),
        )
    }
}

/**
 * Draws the tokens of the search text: each `prefix:value` token and hashtag is styled, and, except
 * for the word under the cursor (which shows as typed), a `from:` key shows as `@name`, an `in:`
 * group as `in:name` and other tokens as [scopeLabel] gives them, when the labels are known.
 */
class SearchTokenTransformation(
    private val cursor: () -> Int,
    private val styles: SearchTokenStyles,
    private val displayLabel: (String) -> String?,
    private val groupDisplayLabel: (String) -> String?,
    private val scopeLabel: (String, String) -> String?,
) : OutputTransformation {
    override fun TextFieldBuffer.transformOutput() {
        val text = toString()
        val at = cursor()
        // Right to left, so a replacement does not move the words still to do.
        for (word in Regex("\\S+").findAll(text).toList().asReversed()) {
            val start = word.range.first
            val end = word.range.last + 1
            val value = word.value
            if (value.length > 1 && value[0] == '#') {
                addStyle(styles.hashtag, start, end)
                continue
            }
            val colon = value.indexOf(':')
            if (colon <= 0) continue
            val prefix = value.substring(0, colon + 1).lowercase()
            val arg = value.substring(colon + 1)
            if (prefix !in TOKEN_PREFIXES || arg.isEmpty()) continue
            val label =
                if (at in start..end) {
                    null
                } else {
                    when (prefix) {
                        QuerySerializer.FROM -> pubKeyOf(arg)?.let(displayLabel)?.let { "@$it" }
                        QuerySerializer.IN -> groupDisplayLabel(arg)?.let { prefix + it }
                        else -> scopeLabel(prefix.dropLast(1), arg)?.let { prefix + it }
                    }
                }
            if (label != null) replace(start, end, label)
            addStyle(styles.token, start, start + (label?.length ?: value.length))
        }
    }

    private fun pubKeyOf(value: String): String? =
        if (isValid(value)) value else (Nip19Parser.uriToRoute(value)?.entity as? NPub)?.hex

    private companion object {
        val TOKEN_PREFIXES = setOf(QuerySerializer.FROM, QuerySerializer.IN, QuerySerializer.KIND, QuerySerializer.SINCE, QuerySerializer.UNTIL)
    }
}
