package com.bririria.quartz.contextvm.jsonrpc

/** Top-level JSON-RPC 2.0 envelope variants. */
sealed interface JsonRpcMessage {
    /**
     * Protocol version.
     */
    companion object {
        /**
         * JSON-RPC 2.0 requires the "jsonrpc" member to be exactly this string.
         */
        const val VERSION = "2.0"
    }
}
