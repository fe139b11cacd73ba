package com.bririria.amethyst.commons.ui.note.creators.pow

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.pow_option_bits
import com.bririria.amethyst.commons.resources.pow_option_default_off
import com.bririria.amethyst.commons.resources.pow_option_default_on
import com.bririria.amethyst.commons.resources.pow_option_off
import com.bririria.amethyst.commons.resources.pow_settings_title
import com.bririria.amethyst.commons.service.pow.PoWEstimator
import com.bririria.amethyst.commons.ui.components.HoverTooltip
import com.bririria.amethyst.commons.ui.pow.deviceHashesPerSecond
import com.bririria.amethyst.commons.ui.pow.formatApproxDuration
import com.bririria.amethyst.commons.ui.pluralStringRes
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.ui.theme.ThemeComparisonRow

/**
 * Order here is the order of the preset rows. Values must be positive, because 0 is reserved for
 * the Off row. A preset row is bold only when the override equals one of these values exactly, so
 * an override outside this list bolds no row.
 */
val POW_PRESETS = listOf(16, 20, 24, 28)

/**
 * Small icon button that opens a dropdown with the proof-of-work difficulty (bits) options
 * for a per-draft PoW override.
 *
 * Stateless about where the override value lives — the screen passes in the already-resolved
 * display state and a callback to persist the user's choice. Renders an IconButton + DropdownMenu.
 *
 * Options are in that order:
 *  - Default  — revert to the account default ([defaultDifficulty]; shows ON at N bits or OFF)
 *  - Off      — disable PoW for this note (`0`)
 *  - 16 / 20 / 24 / 28 bits
 *
 * Each option with a difficulty is annotated with an ETA string derived from
 * [PoWEstimator.estimateSeconds] using the detected device hash rate
 * ([deviceHashesPerSecond]). The label is `{label} · {eta}` so the user always
 * sees the device-relative cost. While the hash-rate probe is still pending, ETAs are omitted.
 *
 * @param effectiveDifficulty Current difficulty for the draft; `null` or `0` means no PoW.
 * @param defaultDifficulty Account default, or `null` when PoW is off-by-default.
 * @param isOverridden `true` when the user has explicitly chosen a value for this draft
 *   (drives which option is shown in bold).
 * @param onSelect Invoked with the draft-level override value: `null` = reset to default, `0` = no PoW,
 *   or a positive bit count.
 */
@Composable
fun PowOverrideButton(
    effectiveDifficulty: Int?,
    defaultDifficulty: Int?,
    isOverridden: Boolean,
    onSelect: (Int?) -> Unit,
) {
    // Menu visibility is local UI state. Each row closes the menu right after reporting its
    // choice, and dismissing outside it closes without calling onSelect.
    var showing by remember { mutableStateOf(false) }
    // When effectiveDifficulty is 0 it means no PoW
    val isActive = effectiveDifficulty != null && effectiveDifficulty > 0

    Box(contentAlignment = Alignment.TopStart) {
        HoverTooltip(stringRes(Res.string.pow_settings_title)) {
            IconButton(onClick = { showing = true }) {
                Box(
                    modifier = Modifier.height(20.dp).width(23.dp),
                ) {
                    // Main PoW Icon
                    Icon(
                        MaterialSymbols.Manufacturing,
                        contentDescription = stringRes(Res.string.pow_settings_title),
                        modifier = Modifier.size(18.dp).align(Alignment.BottomStart),
                        tint =
                            if (isActive) {
                                MaterialTheme.colorScheme.primary
                            } else {
                                // Inactive means null or 0 difficulty. The icon is dimmed rather
                                // than hidden, so the menu stays reachable.
                                MaterialTheme.colorScheme.onBackground
                                    .copy(alpha = 0.6f)
                            },
                    )

                    // Difficulty Overlay Text
                    if (isActive) {
                        // Drawn only when active, so an override of 0 or a null difficulty never
                        // shows a "0" badge.
                        Text(
                            // Shows the effective difficulty in bits
                            text = effectiveDifficulty.toString(),
                            modifier = Modifier.align(Alignment.TopEnd),
                            color = MaterialTheme.colorScheme.primary, // Matches the icon tint
                            fontSize = 9.sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = 9.sp,
                        )
                    }
                }
            }
        }

        // Placed in the same TopStart Box as the button, so the menu opens anchored to the button.
        DropdownMenu(
            expanded = showing,
            onDismissRequest = { showing = false },
        ) {
            // Produced inside the menu content, so the hash-rate probe starts once the menu is
            // composed rather than with the button. It starts as null, and while it is null every
            // label is shown without an ETA.
            val hashesPerSecond by produceState<Double?>(null) {
                value = deviceHashesPerSecond()
            }

            // Default is the account default POW value or off (disabled)
            DropdownMenuItem(
                text = {
                    Text(
                        text =
                            if (defaultDifficulty != null && defaultDifficulty > 0) {
                                // The account default gets an ETA only when it is a positive bit
                                // count. Null or 0 falls through to the plain "default off" label.
                                withEta(
                                    hashesPerSecond,
                                    pluralStringRes(
                                        Res.plurals.pow_option_default_on,
                                        defaultDifficulty,
                                        defaultDifficulty,
                                    ),
                                    defaultDifficulty,
                                )
                            } else {
                                stringRes(Res.string.pow_option_default_off)
                            },
                        fontWeight = if (!isOverridden) FontWeight.Bold else null,
                    )
                },
                onClick = {
                    onSelect(null)
                    showing = false
                },
            )

            // Disables PoW for this note regardless of the account default
            DropdownMenuItem(
                text = {
                    Text(
                        text = stringRes(Res.string.pow_option_off),
                        fontWeight = if (isOverridden && !isActive) FontWeight.Bold else null,
                    )
                },
                onClick = {
                    onSelect(0)
                    showing = false
                },
            )

            // Fixed difficulty presets
            for (bits in POW_PRESETS) {
                DropdownMenuItem(
                    text = {
                        Text(
                            text =
                                withEta(
                                    hashesPerSecond,
                                    pluralStringRes(
                                        Res.plurals.pow_option_bits,
                                        bits,
                                        bits,
                                    ),
                                    bits,
                                ),
                            fontWeight = if (isOverridden && effectiveDifficulty == bits) FontWeight.Bold else null,
                        )
                    },
                    onClick = {
                        onSelect(bits)
                        showing = false
                    },
                )
            }
        }
    }
}

/**
 * The caller passes the bit count separately from the label, because the label is already
 * localized and pluralized.
 */
@Composable
private fun withEta(
    hashesPerSecond: Double?,
    base: String,
    bits: Int,
): String {
    val eta = eta(hashesPerSecond, bits)
    // When no ETA is available yet, the bare label is returned, with no trailing separator.
    return if (eta != null) "$base · $eta" else base
}

@Composable
private fun eta(
    hashesPerSecond: Double?,
    bits: Int,
): String? =
    hashesPerSecond?.let {
        // A null hash rate short-circuits to null, so the estimator is never called without a
        // measured rate.
        formatApproxDuration(PoWEstimator.estimateSeconds(bits, it))
    }

/**
 * Overridden at 16 with an account default of 24. The 16-bit row is bold, and the Default row
 * shows the 24-bit label.
 */
@Preview
@Composable
private fun PowOverrideButtonPreview() {
    ThemeComparisonRow {
        PowOverrideButton(
            effectiveDifficulty = 16,
            defaultDifficulty = 24,
            isOverridden = true,
            onSelect = {},
        )
    }
}
