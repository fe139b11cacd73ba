package com.bririria.amethyst.commons.viewmodels

import com.bririria.amethyst.commons.service.uploads.MediaUploader
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/** The platform services a logged-in account's screens use: the [mediaUploader]. */
class AccountHost(
    val mediaUploader: MediaUploader = MediaUploader(),
)

/** Short messages for the user (an upload failed, ...), which the shell shows as they come. */
class ToastManager {
    class Toast(
        val title: String,
        val message: String,
    )

    private val flow = MutableSharedFlow<Toast>(extraBufferCapacity = 16, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    val toasts: SharedFlow<Toast> = flow

    fun toast(
        title: String,
        message: String,
    ) {
        flow.tryEmit(Toast(title, message))
    }
}
