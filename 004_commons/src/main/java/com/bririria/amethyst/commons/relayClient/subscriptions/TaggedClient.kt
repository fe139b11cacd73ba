/*
 * Wraps a client so that every new subscription id says what it is for, while all other calls pass
 * through by delegation. taggedAs unwraps a tagged client first, so there is only ever one layer
 * and re-tagging replaces the purpose and label.
 */
package com.bririria.amethyst.commons.relayClient.subscriptions

import com.bririria.crypto.random.RandomInstance
import com.bririria.quartz.nip01Core.relay.client.INostrClient

/**
 * [client] with every subscription id it makes starting with [purpose]'s code and [label]
 * (`comm-Members-x7Yq2…`), so what a REQ is for can be read wherever its id shows.
 */
private class TaggedClient(
    val client: INostrClient,
    purpose: SubPurpose,
    label: String,
) : INostrClient by client {
    /**
     * The label keeps only letters and digits, cut to 16 characters. COMMUNITY_CHATS with "Members
     * list #2" gives comm-Memberslist2-.
     */
    private val prefix = "${purpose.code}-${label.filter { it.isLetterOrDigit() }.take(LABEL_MAX)}-"

    /**
     * Eight random characters tell apart ids that share a purpose and label.
     */
    override fun newSubId(): String = prefix + RandomInstance.randomChars(8)

    companion object {
        const val LABEL_MAX = 16
    }
}

/** This client, its subscriptions tagged with [purpose] and [label]; a tagged client is re-tagged, not wrapped twice. */
fun INostrClient.taggedAs(
    purpose: SubPurpose,
    label: String,
): INostrClient = TaggedClient((this as? TaggedClient)?.client ?: this, purpose, label)
