package com.bririria.amethyst.commons.ui.privacylock

/** How a privacy-lock prompt ended. */
enum class PromptResult {
    Success,

    /** Wrong password, or the user turned the prompt down. */
    Failed,

    /** Too many failed attempts: unlocking is refused for a while. */
    TemporaryLockout,

    /** No way to authenticate here (no password set, or the prompt is not supported). */
    Unavailable,
}
