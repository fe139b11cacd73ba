package com.bririria.amethyst.commons.nip64Chess

import com.bririria.amethyst.commons.model.Account
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip64Chess.ChessChallengeEvent
import com.bririria.quartz.nip64Chess.Color

/** Signs and sends [account]'s challenge to [opponentPubkey], [myColor] being the challenger's side; its id names the game. */
suspend fun publishChessChallenge(
    account: Account,
    myColor: Color,
    opponentPubkey: HexKey,
): ChessChallengeEvent {
    val white = if (myColor == Color.WHITE) account.pubKey else opponentPubkey
    val black = if (myColor == Color.WHITE) opponentPubkey else account.pubKey
    return account.sign(ChessChallengeEvent.build(white, black)).also { account.sendAutomatic(it) }
}
