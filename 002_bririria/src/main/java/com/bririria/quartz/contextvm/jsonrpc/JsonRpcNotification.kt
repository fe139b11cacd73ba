/*
 * A JSON-RPC message with a method name and optional object params but no id.
 */
package com.bririria.quartz.contextvm.jsonrpc

import kotlinx.serialization.json.JsonObject

data class JsonRpcNotification(
    val method: String,
    val params: JsonObject? = null,
) : JsonRpcMessage
