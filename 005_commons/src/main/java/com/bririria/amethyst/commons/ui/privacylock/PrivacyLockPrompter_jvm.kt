package com.bririria.amethyst.commons.ui.privacylock

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.bririria.amethyst.commons.privacylock.PrivacyLockSettings

// Password-based prompter for this target, kept for as long as [settings] is the same.
@Composable
fun rememberPrivacyLockPrompter(settings: PrivacyLockSettings): CredentialPrompter = remember(settings) { PasswordPrompter(settings) }
