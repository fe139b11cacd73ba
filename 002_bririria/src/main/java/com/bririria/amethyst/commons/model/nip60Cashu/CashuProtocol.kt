/*
 * Implements the wallet side of Cashu ecash over a mint's HTTP API: CashuProof is the note,
 * CashuBdhke does the blind-signature curve math, CashuToken turns proofs into shareable text and
 * back, and CashuMintClient talks to the mint. Minting and swapping share one path, signed, which
 * fetches the mint's keys, blinds each requested output with a fresh random factor, sends the
 * blinded points and unblinds the returned signatures into proofs. Outputs and signatures are
 * matched by position, so the mint's answer must follow request order. Amounts are always split
 * into powers of two before they become outputs.
 */
package com.bririria.amethyst.commons.model.nip60Cashu

import com.bririria.crypto.random.RandomInstance
import com.bririria.crypto.sha2.sha256
import com.bririria.quartz.nip01Core.core.hexToByteArray
import com.bririria.quartz.nip01Core.core.toHexKey
import fr.acinq.secp256k1.Secp256k1
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.Base64

/** An ecash note of a Cashu mint (NUT-00): [amount] sats, signed by the keyset [id]'s key as [c] over [secret]. */
data class CashuProof(
    val amount: Long,
    val id: String,
    val secret: String,
    val c: String,
) {
    /**
     * Field names follow the wire format; the signature goes out under the capital key C, which
     * parse reads back.
     */
    fun toJson(): JsonObject =
        buildJsonObject {
            put("amount", amount)
            put("id", id)
            put("secret", secret)
            put("C", c)
        }

    companion object {
        /**
         * A missing or non-primitive field throws here; CashuToken.decode turns that into null
         * through runCatching.
         */
        fun parse(obj: JsonObject) = CashuProof((obj["amount"] as JsonPrimitive).long, obj.text("id"), obj.text("secret"), obj.text("C"))
    }
}

/**
 * Reads a primitive's text without quotes; throws when the key is absent or holds an array or
 * object.
 */
private fun JsonObject.text(key: String): String = (this[key] as JsonPrimitive).content

/**
 * Blind Diffie-Hellman key exchange of Cashu (NUT-00) on secp256k1: the wallet blinds
 * `Y = hashToCurve(secret)` as `B_ = Y + rG`, the mint signs `C_ = kB_`, and the wallet unblinds
 * `C = C_ - rK`, which equals `kY` for the mint's key `K = kG`.
 */
object CashuBdhke {
    /**
     * Prefixed to every secret before hashing, so the points derived here are tied to this domain
     * alone.
     */
    private val DOMAIN = "Secp256k1_HashToCurve_Cashu_".encodeToByteArray()

    /**
     * Maps a secret to a curve point. It hashes the domain-prefixed secret once, then hashes that
     * digest with a 4-byte counter. Each result is read as an x coordinate with the even-y prefix
     * 2, and the loop stops at the first one that is a valid point. Counter 0 is tried first, then
     * 1, and so on. The answer is the 33-byte compressed point.
     */
    fun hashToCurve(secret: ByteArray): ByteArray {
        val msgHash = sha256(DOMAIN + secret)
        var counter = 0
        while (true) {
            // The counter bytes go least significant first, so counter 1 appends 01 00 00 00.
            val candidate = byteArrayOf(2) + sha256(msgHash + byteArrayOf(counter.toByte(), (counter ushr 8).toByte(), (counter ushr 16).toByte(), (counter ushr 24).toByte()))
            // Roughly half of all x values lie on the curve, so a parse failure simply moves on to
            // the next counter.
            runCatching { Secp256k1.pubkeyParse(candidate) }.getOrNull()?.let { return Secp256k1.pubKeyCompress(it) }
            counter++
        }
    }

    /** The blinded message of [secret] under blinding factor [r]. */
    fun blind(
        secret: String,
        r: ByteArray,
    ): ByteArray = Secp256k1.pubKeyCompress(Secp256k1.pubKeyCombine(arrayOf(hashToCurve(secret.encodeToByteArray()), Secp256k1.pubkeyCreate(r))))

    /** The mint's side: [blinded] times its private key [k]. */
    fun sign(
        blinded: ByteArray,
        k: ByteArray,
    ): ByteArray = Secp256k1.pubKeyCompress(Secp256k1.pubKeyTweakMul(blinded, k))

    /**
     * Subtracts r times the mint's public key for this amount by adding its negation, which leaves
     * kY when the mint signed with the matching k.
     */
    fun unblind(
        blindSignature: ByteArray,
        r: ByteArray,
        mintKey: ByteArray,
    ): ByteArray = Secp256k1.pubKeyCompress(Secp256k1.pubKeyCombine(arrayOf(blindSignature, Secp256k1.pubKeyNegate(Secp256k1.pubKeyTweakMul(mintKey, r)))))

    /** The mint's check of a proof: `C == kY`. */
    fun verify(
        secret: String,
        c: ByteArray,
        k: ByteArray,
    ): Boolean = sign(hashToCurve(secret.encodeToByteArray()), k).contentEquals(Secp256k1.pubKeyCompress(c))

    /** [amount] as the powers of two a keyset signs, smallest first. */
    fun split(amount: Long): List<Long> = (0 until 63).map { 1L shl it }.filter { amount and it != 0L }
}

/** Cashu tokens as text (NUT-00 V3): `cashuA` then the base64url of `{token: [{mint, proofs}], unit}`. */
object CashuToken {
    /**
     * Marks the V3 format; decode rejects text without it, and the match is case-sensitive.
     */
    const val PREFIX = "cashuA"

    /**
     * Builds one token entry for a single mint in sat units, serializes it to JSON and appends its
     * unpadded base64url form to the prefix.
     */
    fun encode(
        mint: String,
        proofs: List<CashuProof>,
    ): String {
        val json =
            buildJsonObject {
                put("token", buildJsonArray { add(buildJsonObject { put("mint", mint); put("proofs", JsonArray(proofs.map { it.toJson() })) }) })
                put("unit", "sat")
            }
        return PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(json.toString().encodeToByteArray())
    }

    /** The mint and proofs of a token; null when [text] is not a V3 token. */
    fun decode(text: String): Pair<String, List<CashuProof>>? {
        if (!text.startsWith(PREFIX)) return null
        return runCatching {
            // Padding is stripped before decoding since encode writes none; bad base64 or bad JSON
            // throws inside runCatching and yields null.
            val json = Json.parseToJsonElement(Base64.getUrlDecoder().decode(text.removePrefix(PREFIX).trimEnd('=')).decodeToString()).jsonObject
            // Only the first entry is read, so proofs of any further mints in the token are
            // dropped; an empty list throws, giving null.
            val entry = json["token"]!!.jsonArray.first().jsonObject
            entry.text("mint") to entry["proofs"]!!.jsonArray.map { CashuProof.parse(it.jsonObject) }
        }.getOrNull()
    }
}

/**
 * A Cashu mint's HTTP API (NUT-01/03/04): its keys, mint quotes paid by lightning, minting and
 * swapping, each signing the wallet's blinded outputs.
 */
class CashuMintClient(
    val url: String,
    private val http: OkHttpClient = OkHttpClient(),
) {
    /**
     * A mint quote: its id, which mint later redeems, and the lightning invoice that must be paid
     * first.
     */
    data class Quote(
        val quote: String,
        val request: String,
    )

    /** The keyset id and its public key per amount. */
    suspend fun keys(): Pair<String, Map<Long, ByteArray>> {
        /**
         * Only the first keyset the mint lists is used; its keys map each amount, held as a
         * decimal string key, to a hex public key.
         */
        val keyset = Json.parseToJsonElement(call("/v1/keys")).jsonObject["keysets"]!!.jsonArray.first().jsonObject
        return keyset.text("id") to keyset["keys"]!!.jsonObject.entries.associate { (amount, key) -> amount.toLong() to (key as JsonPrimitive).content.hexToByteArray() }
    }

    /**
     * Asks for a bolt11 invoice of amount sats; the returned quote id is what mint passes back
     * once the invoice is paid.
     */
    suspend fun mintQuote(amount: Long): Quote {
        val json = Json.parseToJsonElement(call("/v1/mint/quote/bolt11", buildJsonObject { put("amount", amount); put("unit", "sat") })).jsonObject
        return Quote(json.text("quote"), json.text("request"))
    }

    /** Mints [amount] for a paid [quote], as fresh proofs. */
    suspend fun mint(
        quote: String,
        amount: Long,
    ): List<CashuProof> = signed(CashuBdhke.split(amount).map { it to randomSecret() }) { outputs -> call("/v1/mint/bolt11", buildJsonObject { put("quote", quote); put("outputs", outputs) }) }

    /** Swaps [inputs] for new proofs of the [amounts] with their [secrets]. */
    suspend fun swap(
        inputs: List<CashuProof>,
        outputs: List<Pair<Long, String>>,
    ): List<CashuProof> = signed(outputs) { blinded -> call("/v1/swap", buildJsonObject { put("inputs", JsonArray(inputs.map { it.toJson() })); put("outputs", blinded) }) }

    /**
     * Each output gets its own 32-byte blinding factor, held only in memory until its signature
     * returns; factors, outputs and signatures line up by index. For outputs (1, s1) and (4, s4),
     * the mint receives two B_ points tagged with the keyset id and returns two C_ points. These
     * are unblinded with the keys for 1 and 4 into proofs that carry s1 and s4.
     */
    private suspend fun signed(
        outputs: List<Pair<Long, String>>,
        send: suspend (JsonArray) -> String,
    ): List<CashuProof> {
        // Keys are fetched on every call, so new proofs carry the id of whatever keyset the mint
        // lists first at that moment.
        val (id, keys) = keys()
        val factors = outputs.map { RandomInstance.bytes(32) }
        val blinded = JsonArray(outputs.mapIndexed { i, (amount, secret) -> buildJsonObject { put("amount", amount); put("id", id); put("B_", CashuBdhke.blind(secret, factors[i]).toHexKey()) } })
        val signatures = Json.parseToJsonElement(send(blinded)).jsonObject["signatures"]!!.jsonArray
        return signatures.mapIndexed { i, sig ->
            val (amount, secret) = outputs[i]
            // Unblinding needs the public key for this exact amount; without one the whole call
            // throws.
            val mintKey = keys[amount] ?: throw IllegalStateException("The mint has no key for $amount")
            CashuProof(amount, id, secret, CashuBdhke.unblind(sig.jsonObject.text("C_").hexToByteArray(), factors[i], mintKey).toHexKey())
        }
    }

    /**
     * Runs the blocking request on the IO dispatcher; a body makes it a JSON POST, and no body
     * makes it a GET.
     */
    private suspend fun call(
        path: String,
        body: JsonObject? = null,
    ): String =
        withContext(Dispatchers.IO) {
            val request = Request.Builder().url(url.trimEnd('/') + path)
            if (body != null) request.post(body.toString().toRequestBody("application/json".toMediaType()))
            http.newCall(request.build()).execute().use { response ->
                val text = response.body.string()
                if (!response.isSuccessful) {
                    // A failed answer's JSON detail field becomes the error message when present;
                    // otherwise the status code does.
                    val detail = runCatching { Json.parseToJsonElement(text).jsonObject.text("detail") }.getOrNull()
                    throw IllegalStateException(detail ?: "The mint answered ${response.code}")
                }
                text
            }
        }

    companion object {
        /**
         * Returns 64 hex characters made from 32 random bytes, used as a proof's secret.
         */
        fun randomSecret(): String = RandomInstance.bytes(32).toHexKey()

        /** A NUT-10/11 secret that locks a proof to [pubKeyHex] (compressed, 33 bytes hex). */
        fun p2pkSecret(pubKeyHex: String): String =
            buildJsonArray {
                // Builds the NUT-10 array form, the kind followed by an object. The random nonce
                // makes each locked secret distinct even for the same key, for example
                // ["P2PK",{"nonce":"…","data":"02…"}].
                add(JsonPrimitive("P2PK"))
                add(buildJsonObject { put("nonce", randomSecret()); put("data", pubKeyHex) })
            }.toString()
    }
}
