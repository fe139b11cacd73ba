package com.bririria.amethyst.commons.service.nwc

import com.bririria.quartz.nip47WalletConnect.rpc.NwcErrorResponse
import com.bririria.quartz.nip47WalletConnect.rpc.Response

/** Why the wallet's [response] is not a success: its error's message (or code); null when it succeeded. */
fun nwcFailureDetail(response: Response): String? =
    when (response) {
        is NwcErrorResponse -> response.error?.let { it.message ?: it.code } ?: "The wallet refused the ${response.resultType} request"
        is Response.Unreadable -> "The wallet sent no result for ${response.resultType}"
        else -> null
    }

/** What a payment shows when the wallet never answered. */
fun nwcTimeoutMessage(): String = "The wallet did not answer in time"
