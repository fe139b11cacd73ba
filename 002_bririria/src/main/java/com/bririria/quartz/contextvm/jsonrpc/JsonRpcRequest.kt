/*
 * A JSON-RPC message pairing an id with a method and optional object params.
 */
package com.bririria.quartz.contextvm.jsonrpc

import kotlinx.serialization.json.JsonObject

data class JsonRpcRequest(
    val id: JsonRpcId,
    val method: String,
    val params: JsonObject? = null,
) : JsonRpcMessage
