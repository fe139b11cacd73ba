package com.bririria.amethyst.commons.napplet

/** An app notification a napplet created (`notify.create`), until it is dismissed by [id]. */
data class NappletNotification(
    val id: String,
    val title: String,
    val body: String,
)
