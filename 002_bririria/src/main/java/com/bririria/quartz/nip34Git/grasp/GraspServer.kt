/*
 * Turns user-typed grasp server names into a canonical host and derives the relay and clone URLs
 * from it. relayUrl and cloneUrl both go through normalize and return null whenever it does.
 */
package com.bririria.quartz.nip34Git.grasp

/**
 * A grasp server (a git host that is also a relay), named by its host (`relay.example.com`, maybe
 * with a port). A user's list of them is kind 10317, one `g` tag each, in preference order; a
 * repository hosted there names `https://<host>/<npub>/<id>.git` as a clone URL and `wss://<host>` as a relay.
 */
object GraspServer {
    const val LIST_KIND = 10317

    private val HOST = Regex("^[a-z0-9]([a-z0-9-]*[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]*[a-z0-9])?)*(:[0-9]{1,5})?$")

    /** The host of [input] (a host or a ws/wss/http/https URL of one), lowercased; null when it names none. */
    fun normalize(input: String): String? {
        val host = input.trim().lowercase().replace(Regex("^(wss?|https?)://"), "").trimEnd('/')
        // A host without a dot is accepted only if it starts with localhost, e.g.
        // "localhost:8080".
        return host.takeIf { it.contains('.') && HOST.matches(it) || it.startsWith("localhost") && HOST.matches(it) }
    }

    /** The relay address of [server]. */
    fun relayUrl(server: String): String? = normalize(server)?.let { "wss://$it" }

    /** The clone URL of the repository [identifier] of [npub] on [server]. */
    fun cloneUrl(
        server: String,
        npub: String,
        identifier: String,
    ): String? = normalize(server)?.let { "https://$it/$npub/$identifier.git" }
}
