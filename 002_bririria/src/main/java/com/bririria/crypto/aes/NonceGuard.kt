package com.bririria.crypto.aes

import java.util.concurrent.atomic.AtomicBoolean

/** Allows a nonce to be claimed for a single message only; a second claim throws. */
internal class NonceGuard {
    /**
     * The flag is never reset, so an instance guards exactly one message.
     */
    private val used = AtomicBoolean(false)

    fun claim() {
        // compareAndSet makes the claim atomic, so two threads racing on one instance cannot both
        // succeed.
        check(used.compareAndSet(false, true)) {
            "AES-GCM nonce already used: create a new AESGCM, with a new nonce, for each message"
        }
    }
}
