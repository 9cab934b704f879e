/*
 * Talks to the control center over signed HTTP. Every request goes through executeSigned, which
 * signs the exact encoded target and body hash, records the OkHttp call in inFlight so
 * cancelInFlight and close can reach it, and caps the response size. Uploads turn transport errors
 * and HTTP codes into SendResult or BundleSendResult through sendFailureResult and
 * sendResultForStatus, while polls and plain posts return Result. Times are converted between
 * server seconds and local milliseconds with clockOffsetSeconds, which ensureClockConfidence
 * samples again only once the last sample is older than ten minutes. Decoders check page size and
 * cursor order, and they check receipt signatures when a verifier is given.
 */
package org.alvora.app.core.gateway

import java.io.IOException
import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.alvora.app.core.model.MessagePriority
import org.alvora.app.core.security.AesGcmCipher
import org.json.JSONArray
import org.json.JSONObject

/**
 * Falls back to the class's simple name when the message is null or blank, so IOException() yields
 * "IOException".
 */
internal fun Throwable.safeMessage(): String = message?.takeIf(String::isNotBlank) ?: javaClass.simpleName

/**
 * HTTP client of the control center. Every request carries X-Alvora-Signature: the standard Base64
 * of HMAC-SHA256(shared secret, "METHOD\nraw path?raw query\nlowercase hex SHA-256 of the body").
 * Times on the wire are server seconds; the clock offset comes from GET /v1/time.
 */
class CommandServerClient(
    sharedSecret: ByteArray,
    private val receiptSignatureVerifier: ControlCenterSignatureVerifier? = null,
) : AutoCloseable {
    /**
     * Copied so that later changes to the caller's array cannot alter the HMAC or the derived
     * content key.
     */
    private val secret = sharedSecret.copyOf()
    /**
     * One client serves all requests; close shuts down its dispatcher executor and empties its
     * connection pool.
     */
    private val http = OkHttpClient()
    /**
     * Holds calls still awaiting an answer: executeSigned adds each call before enqueueing and
     * removes it in finally. It is a concurrent set because cancelInFlight may run on a different
     * thread from the requests.
     */
    private val inFlight = ConcurrentHashMap.newKeySet<Call>()
    /**
     * Source of the GCM nonces used by encryptContent.
     */
    private val random = SecureRandom()
    /**
     * Server seconds minus local seconds. It stays 0 until the first /v1/time sample, so
     * conversions before that use the local clock unchanged.
     */
    val clockOffsetSeconds = AtomicLong(0L)
    /**
     * Local epoch millis of the last successful clock sample; 0 means no sample has been taken
     * yet. It is volatile so a sample written on one thread is visible to the freshness check on
     * another.
     */
    @Volatile private var clockSampledAtMillis = 0L

    /**
     * Carries only the status and raw bytes: executeSigned returns non-2xx answers normally, and
     * callers decide through requireSuccess or sendResultForStatus.
     */
    class Response(val code: Int, val body: ByteArray)

    /**
     * Outcome of one upload attempt: Retryable marks failures that may pass on a later attempt,
     * Rejected marks ones that will not.
     */
    sealed class SendResult {
        /**
         * delivered mirrors the success flag passed to sendResultForStatus.
         */
        data class Accepted(val delivered: Boolean) : SendResult()
        data class Retryable(val detail: String) : SendResult()
        data class Rejected(val detail: String) : SendResult()
    }

    /**
     * Sent by register and, with status flags added, by heartbeat; clientId and deviceUid must
     * pass validateNodePair when the JSON is built.
     */
    data class NodeRegistration(
        val clientId: String,
        val deviceUid: String,
        val name: String,
        val appVersion: String,
        val capabilities: String,
    )

    data class Heartbeat(
        val registration: NodeRegistration,
        val networkValidated: Boolean,
        val gatewayAvailable: Boolean,
        val online: Boolean,
        val detail: String? = null,
    )

    /**
     * createdAtMillis is sent truncated to seconds with no clock offset, and encryptedFrame is
     * Base64-encoded into the body unchanged.
     */
    class Outbound(
        val messageId: String,
        val clientId: String,
        val deviceUid: String,
        val senderUid: String,
        val senderDeviceUid: String,
        val senderName: String,
        val priority: MessagePriority,
        val createdAtMillis: Long,
        val encryptedFrame: ByteArray,
        val publicText: String,
    )

    /**
     * Body of POST /v2/bundles; the receipt returned for it must carry the SHA-256 of
     * encryptedFrame.
     */
    class BundleOutbound(
        val messageId: String,
        val localPublicNodeId: String,
        val localWireNodeId: String,
        val senderPublicNodeId: String,
        val senderWireNodeId: String,
        val senderName: String,
        val incidentId: String,
        val priority: MessagePriority,
        val createdAtMillis: Long,
        val encryptedFrame: ByteArray,
    )

    /**
     * encryptedFrame holds the bytes already decoded from Base64.
     */
    class InboundFrame(val sequence: Long, val encryptedFrame: ByteArray)

    /**
     * cursor is the server's next cursor, already checked not to fall behind the one sent.
     */
    class FramePollResult(val cursor: String, val messages: List<InboundFrame>)

    /**
     * Every *Millis field is local epoch millis, converted from server seconds with the offset
     * current at decode time. targetWireNodeId is null when the server sends null or leaves the
     * key out.
     */
    class Command(
        val sequence: Long,
        val commandId: String,
        val targetPublicNodeId: String,
        val targetWireNodeId: String?,
        val text: String,
        val priority: MessagePriority,
        val createdAtMillis: Long,
        val expiresAtMillis: Long,
        val leaseId: String,
        val leaseUntilMillis: Long,
    )

    class CommandPollResult(val cursor: String, val commands: List<Command>)

    /**
     * Builds the URL from baseUrl (trailing slashes removed) plus path, appends the query in map
     * order, signs, and suspends until OkHttp answers. Non-2xx statuses return normally; network
     * failures, oversized bodies and cancellation throw. GET sends no body, but the signature
     * still hashes body, and the GET callers shown pass EMPTY_BODY.
     */
    suspend fun executeSigned(
        baseUrl: String,
        method: String,
        path: String,
        query: Map<String, String>,
        body: ByteArray,
        maxBytes: Int,
    ): Response {
        val url = (baseUrl.trimEnd('/') + path).toHttpUrl().newBuilder()
            .apply { query.forEach { (key, value) -> addQueryParameter(key, value) } }
            .build()
        // The signed string is the encoded path, plus "?query" only when a query exists, e.g.
        // "/v2/tombstones?nodeId=1&wireNodeId=...&cursor=0&limit=24". This is the encoded form
        // exactly as it goes on the wire.
        val target = url.encodedPath + (url.encodedQuery?.let { "?$it" } ?: "")
        val request = Request.Builder()
            .url(url)
            .header(SIGNATURE_HEADER, requestSignature(method, target, body))
            .method(method, if (method == "GET") null else body.toRequestBody(JSON_TYPE))
            .build()
        val call = http.newCall(request)
        // Registered before enqueue so cancelInFlight can reach a call that has not answered yet.
        inFlight += call
        try {
            // Suspends until the callback resumes, so the finally below runs only after the call
            // has ended or the coroutine was cancelled.
            return suspendCancellableCoroutine { continuation ->
                continuation.invokeOnCancellation(AwaitResponseCancel(call))
                call.enqueue(object : Callback {
                    // A connection-level failure resumes with the IOException, which executeSigned
                    // then throws to its caller.
                    override fun onFailure(call: Call, e: IOException) = continuation.resumeWithException(e)

                    override fun onResponse(call: Call, response: okhttp3.Response) {
                        // Captures any failure while reading, including the size check, so the
                        // continuation is resumed exactly once, either with a value or with an
                        // exception.
                        val result = runCatching {
                            // use closes the response whether reading succeeds or throws.
                            response.use {
                                val source = it.body!!.source()
                                // One byte past the cap is enough to know the answer is too large.
                                source.request(maxBytes + 1L)
                                // Example: with maxBytes 4096, a 5000-byte body loads 4097 bytes,
                                // exceeds the cap and fails. A 3000-byte body ends the source
                                // early and is returned whole.
                                if (source.buffer.size > maxBytes) throw IOException("Control-center response exceeds $maxBytes bytes")
                                Response(it.code, source.buffer.readByteArray())
                            }
                        }
                        result.fold({ continuation.resume(it) }, { continuation.resumeWithException(it) })
                    }
                })
            }
        } finally {
            // Runs on success, failure and cancellation alike, so finished calls leave inFlight.
            inFlight -= call
        }
    }

    /** Base64 HMAC-SHA256 over method, request target and body hash; the stand-in checks the same. */
    internal fun requestSignature(method: String, target: String, body: ByteArray): String {
        // The body hash comes from payloadSha256Hex; an empty body still contributes the hash of
        // zero bytes.
        val bodyHash = payloadSha256Hex(body)
        return Base64.getEncoder().encodeToString(hmac("$method\n$target\n$bodyHash".toByteArray(StandardCharsets.UTF_8)))
    }

    /**
     * Creates a fresh Mac per call, keyed with the shared secret, so concurrent requests share no
     * Mac state; the same function also derives the content key.
     */
    private fun hmac(data: ByteArray): ByteArray = Mac.getInstance("HmacSHA256").run {
        init(SecretKeySpec(secret, "HmacSHA256"))
        doFinal(data)
    }

    /** Samples the server clock when no sample younger than CLOCK_CONFIDENCE_MILLIS exists. */
    suspend fun ensureClockConfidence(baseUrl: String) {
        val startedAt = System.currentTimeMillis()
        // Skips the request when a sample exists and is under ten minutes old. A negative age, as
        // after the local clock moves back, falls outside the range and forces a new sample.
        // Example: sampled at 1_000_000 ms and now 1_300_000, the age is 300_000 < 600_000, so no
        // request is made.
        if (clockSampledAtMillis > 0L && startedAt - clockSampledAtMillis in 0 until CLOCK_CONFIDENCE_MILLIS) return
        val response = executeSigned(baseUrl, "GET", "/v1/time", emptyMap(), EMPTY_BODY, 4 * 1024)
        // A non-2xx answer throws IOException before any parsing.
        requireSuccess(response)
        val serverSeconds = JSONObject(decodeUtf8(response.body)).getLong("serverTime")
        require(serverSeconds > 0) { "Control-center time is not positive" }
        val finishedAt = System.currentTimeMillis()
        // Compares the server time with the midpoint of the round trip, in whole seconds. Example:
        // startedAt 1_000_000 and finishedAt 1_000_400 give 2_000_400 / 2000 = 1000; a serverTime
        // of 1030 makes the offset 30.
        clockOffsetSeconds.set(serverSeconds - (startedAt + finishedAt) / 2_000L)
        // Written after the offset, so a thread that sees the new timestamp through this volatile
        // field also sees the new offset.
        clockSampledAtMillis = finishedAt
    }

    /**
     * Example: local time 1000 s with offset 30 gives 1030.
     */
    fun adjustedClockSeconds(): Long = System.currentTimeMillis() / 1000L + clockOffsetSeconds.get()

    /** Server seconds to local epoch milliseconds. */
    fun serverEvidenceTimestampMillis(serverSeconds: Long): Long =
        Math.multiplyExact(serverSeconds - clockOffsetSeconds.get(), 1000L)

    /** AES-256-GCM under a key derived from the shared secret; the label is the associated data. */
    fun encryptContent(json: String, aad: String): String {
        // A fresh random nonce for each message, prepended to the output.
        val nonce = ByteArray(AesGcmCipher.NONCE_BYTES).also(random::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The key is the 32-byte HMAC-SHA256 of CONTENT_KEY_LABEL under the shared secret, which
        // makes this AES-256; the key is derived again on each call, and the tag is 128 bits.
        cipher.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(hmac(CONTENT_KEY_LABEL.toByteArray(StandardCharsets.UTF_8)), "AES"),
            GCMParameterSpec(128, nonce),
        )
        // The ciphertext decrypts only when the same aad is supplied, which ties it to the label
        // the caller built.
        cipher.updateAAD(aad.toByteArray(StandardCharsets.UTF_8))
        // The output is Base64 of the nonce followed by the ciphertext and tag.
        return Base64.getEncoder().encodeToString(nonce + cipher.doFinal(json.toByteArray(StandardCharsets.UTF_8)))
    }

    /**
     * Without a verifier, every decoded receipt stays UNVERIFIED.
     */
    fun supportsTrustedEvidence(): Boolean = receiptSignatureVerifier != null

    suspend fun register(endpoint: String, registration: NodeRegistration): Result<Unit> =
        postForSuccess(endpoint, "/v1/nodes/register", registration.json())

    /**
     * Sends the registration fields plus the status flags; putOpt leaves detail out when it is
     * null.
     */
    suspend fun heartbeat(endpoint: String, heartbeat: Heartbeat): Result<Unit> =
        postForSuccess(
            endpoint,
            "/v1/nodes/heartbeat",
            heartbeat.registration.json()
                .put("networkValidated", heartbeat.networkValidated)
                .put("gatewayAvailable", heartbeat.gatewayAvailable)
                .put("online", heartbeat.online)
                .putOpt("detail", heartbeat.detail),
        )

    /**
     * Delegates to AcquireGatewayLease with this client and endpoint.
     */
    suspend fun acquireGatewayLease(
        endpoint: String,
        localPublicNodeId: String,
        localWireNodeId: String,
    ): Result<GatewayLease> = AcquireGatewayLease(localPublicNodeId, localWireNodeId, this, endpoint)()

    /**
     * Both node pairs are checked inside the try, so a bad pair becomes Rejected through
     * sendFailureResult. A network failure becomes Retryable, and the HTTP status decides
     * everything else.
     */
    suspend fun send(endpoint: String, outbound: Outbound): SendResult {
        val response = try {
            validateNodePair(outbound.clientId, outbound.deviceUid)
            validateNodePair(outbound.senderUid, outbound.senderDeviceUid)
            // createdAt is the local time truncated to seconds, e.g. 12_345 ms becomes 12, with no
            // clock offset applied.
            val body = JSONObject()
                .put("messageId", outbound.messageId)
                .put("clientId", outbound.clientId)
                .put("deviceUid", outbound.deviceUid)
                .put("senderUid", outbound.senderUid)
                .put("senderDeviceUid", outbound.senderDeviceUid)
                .put("senderName", outbound.senderName)
                .put("priority", outbound.priority.wireCode)
                .put("createdAt", outbound.createdAtMillis / 1000L)
                .put("encryptedFrame", Base64.getEncoder().encodeToString(outbound.encryptedFrame))
                .put("publicText", outbound.publicText)
            executeSigned(endpoint, "POST", "/v1/messages", emptyMap(), jsonBytes(body), 64 * 1024)
        } catch (cancelled: kotlinx.coroutines.CancellationException) {
            // Rethrown so that cancelling the caller does not turn into a Retryable result.
            throw cancelled
        } catch (failure: Exception) {
            return sendFailureResult(failure)
        }
        return sendResultForStatus(response.code, success = true)
    }

    /**
     * POST /v2/bundles. A 2xx answer carries {duplicate, receipt, tombstone?}; the receipt must bind
     * this bundle (message id, incident id, SHA-256 of the frame). 404/405/501 mean no v2 API.
     */
    suspend fun sendBundleV2(endpoint: String, bundle: BundleOutbound): BundleSendResult {
        // Uses the same error mapping as send: an invalid node pair becomes Rejected, and
        // transport errors usually become Retryable.
        val response = try {
            validateNodePair(bundle.localPublicNodeId, bundle.localWireNodeId)
            validateNodePair(bundle.senderPublicNodeId, bundle.senderWireNodeId)
            val body = JSONObject()
                .put("messageId", bundle.messageId)
                .put("nodeId", bundle.localPublicNodeId)
                .put("wireNodeId", bundle.localWireNodeId)
                .put("senderNodeId", bundle.senderPublicNodeId)
                .put("senderWireNodeId", bundle.senderWireNodeId)
                .put("senderName", bundle.senderName)
                .put("incidentId", bundle.incidentId)
                .put("priority", bundle.priority.wireCode)
                .put("createdAt", bundle.createdAtMillis / 1000L)
                .put("encryptedFrame", Base64.getEncoder().encodeToString(bundle.encryptedFrame))
            executeSigned(endpoint, "POST", "/v2/bundles", emptyMap(), jsonBytes(body), 64 * 1024)
        } catch (cancelled: kotlinx.coroutines.CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            return sendFailureResult(failure).toBundleResult()
        }
        // Checked before the status mapping, because sendResultForStatus would otherwise turn
        // these codes into Rejected.
        if (response.code == 404 || response.code == 405 || response.code == 501) return BundleSendResult.V2Unsupported
        val status = sendResultForStatus(response.code, success = true)
        // Non-2xx statuses leave here as Retryable or Rejected, so toBundleResult never receives
        // Accepted on this path.
        if (status !is SendResult.Accepted) return status.toBundleResult()
        return try {
            val json = JSONObject(decodeUtf8(response.body))
            // decodeReceipt also checks the signature when a verifier exists; the checks that
            // follow do not require the receipt to be verified.
            val receipt = decodeReceipt(json.getJSONObject("receipt"))
            val tombstone = json.optJSONObject("tombstone")?.let(::decodeTombstone)
            // A receipt that fails binds ends as Rejected in the catch below, not as Accepted.
            require(receipt.binds(bundle.messageId, bundle.incidentId, payloadSha256Hex(bundle.encryptedFrame))) {
                "Server receipt does not bind the bundle"
            }
            // Compares the decoded receipts structurally, including their verification state.
            require(tombstone == null || tombstone.receipt == receipt) { "Server tombstone does not match the receipt" }
            BundleSendResult.Accepted(json.optBoolean("duplicate", false), receipt, tombstone)
        } catch (failure: Exception) {
            // JSON errors and failed require checks all end here as Rejected, never as Retryable.
            BundleSendResult.Rejected("Malformed control-center receipt: ${failure.safeMessage()}")
        }
    }

    suspend fun sendTelemetry(endpoint: String, event: TelemetryEvent): SendResult = sendTelemetryRequest(event, endpoint)

    /**
     * Accepts only topology payloads; sendTelemetry refuses them.
     */
    suspend fun sendTopology(endpoint: String, event: TelemetryEvent): SendResult = sendTopologyRequest(event, endpoint)

    suspend fun pollFrames(
        endpoint: String,
        localPublicNodeId: String,
        localWireNodeId: String,
        cursor: String,
    ): Result<FramePollResult> = PollFrames(localPublicNodeId, localWireNodeId, cursor, this, endpoint)()

    suspend fun pollCommands(
        endpoint: String,
        localPublicNodeId: String,
        localWireNodeId: String,
        cursor: String,
    ): Result<CommandPollResult> = PollCommands(localPublicNodeId, localWireNodeId, cursor, this, endpoint)()

    suspend fun pollReceipts(
        endpoint: String,
        localPublicNodeId: String,
        localWireNodeId: String,
        cursor: String,
        messageId: String?,
    ): Result<ServerReceiptPollResult> =
        PollReceipts(localPublicNodeId, localWireNodeId, this, cursor, messageId, endpoint)()

    suspend fun pollTombstones(
        endpoint: String,
        localPublicNodeId: String,
        localWireNodeId: String,
        cursor: String,
        messageId: String?,
    ): Result<ServerTombstonePollResult> =
        pollTombstonesRequest(localPublicNodeId, localWireNodeId, cursor, messageId, endpoint)

    /**
     * Validates the node pair first: a bad pair returns a failure without any request. putOpt
     * leaves detail and retryable out when they are null.
     */
    suspend fun acknowledgeCommand(
        endpoint: String,
        localPublicNodeId: String,
        localWireNodeId: String,
        commandId: String,
        leaseId: String,
        status: String,
        detail: String?,
        retryable: Boolean?,
    ): Result<Unit> = runCatching { validateNodePair(localPublicNodeId, localWireNodeId) }.fold(
        onSuccess = {
            postForSuccess(
                endpoint,
                "/v1/commands/ack",
                JSONObject()
                    .put("nodeId", localPublicNodeId)
                    .put("wireNodeId", localWireNodeId)
                    .put("commandId", commandId)
                    .put("leaseId", leaseId)
                    .put("status", status)
                    .putOpt("detail", detail)
                    .putOpt("retryable", retryable),
            )
        },
        onFailure = { Result.failure(it) },
    )

    fun validateEvidenceCursor(cursor: String) {
        // Example: "0" and "42" pass, while "042", "-1" and 20-digit strings throw
        // IllegalArgumentException.
        require(EVIDENCE_CURSOR.matches(cursor)) { "Evidence cursor is outside the server contract" }
    }

    fun decodeFramePollResponse(text: String, cursor: String): FramePollResult {
        val json = JSONObject(text)
        // Each frame is Base64-decoded, and bad Base64 fails the whole page.
        val messages = json.getJSONArray("messages").objects().map {
            InboundFrame(it.getLong("sequence"), Base64.getDecoder().decode(it.getString("encryptedFrame")))
        }
        // A page larger than PAGE_LIMIT (24) fails the whole decode with IllegalArgumentException.
        require(messages.size <= PAGE_LIMIT)
        return FramePollResult(nextCursor(json.getString("cursor"), cursor), messages)
    }

    fun decodeCommandPollResponse(text: String, cursor: String): CommandPollResult {
        val json = JSONObject(text)
        val commands = json.getJSONArray("commands").objects().map {
            Command(
                sequence = it.getLong("sequence"),
                commandId = it.getString("commandId"),
                targetPublicNodeId = it.getString("targetPublicNodeId"),
                targetWireNodeId = if (it.isNull("targetWireNodeId")) null else it.getString("targetWireNodeId"),
                text = it.getString("text"),
                priority = MessagePriority.fromWireCode(it.getInt("priority")),
                createdAtMillis = serverEvidenceTimestampMillis(it.getLong("createdAt")),
                expiresAtMillis = serverEvidenceTimestampMillis(it.getLong("expiresAt")),
                leaseId = it.getString("leaseId"),
                leaseUntilMillis = serverEvidenceTimestampMillis(it.getLong("leaseUntil")),
            )
        }
        require(commands.size <= PAGE_LIMIT)
        return CommandPollResult(nextCursor(json.getString("cursor"), cursor), commands)
    }

    fun decodeReceiptPollResponse(body: ByteArray, cursor: String): ServerReceiptPollResult {
        val json = JSONObject(decodeUtf8(body))
        // Each receipt is signature-checked in decodeReceipt. Receipts and tombstones read
        // "nextCursor", while frames and commands read "cursor".
        val receipts = json.getJSONArray("receipts").objects().map(::decodeReceipt)
        require(receipts.size <= PAGE_LIMIT)
        return ServerReceiptPollResult(nextCursor(json.getString("nextCursor"), cursor), receipts)
    }

    fun decodeTombstonePollResponse(body: ByteArray, cursor: String): ServerTombstonePollResult {
        val json = JSONObject(decodeUtf8(body))
        val tombstones = json.getJSONArray("tombstones").objects().map(::decodeTombstone)
        require(tombstones.size <= PAGE_LIMIT)
        return ServerTombstonePollResult(nextCursor(json.getString("nextCursor"), cursor), tombstones)
    }

    /** Cursors are decimal sequence numbers that never move back. */
    private fun nextCursor(returned: String, sent: String): String {
        // Example: sent "40" and returned "35" throws; "40" or "41" passes. A sent value that does
        // not parse as a Long skips the comparison.
        validateEvidenceCursor(returned)
        val previous = sent.toLongOrNull()
        require(previous == null || returned.toLong() >= previous) {
            "Control-center cursor moved backwards"
        }
        return returned
    }

    /** Signature verified with the pinned key over receiptCanonical (protocol 2). */
    private fun decodeReceipt(json: JSONObject): ServerReceipt {
        val signature = json.getJSONObject("signature")
        // Built as UNVERIFIED first; only a successful verification below upgrades it.
        val receipt = ServerReceipt(
            receiptId = json.getString("receiptId"),
            subjectId = json.getString("subjectId"),
            incidentId = json.getString("incidentId"),
            payloadHash = json.getString("payloadHash"),
            stage = ServerEvidenceStage.fromWire(json.getString("stage")),
            deliveryObjective = DeliveryObjective.fromWire(json.getString("deliveryObjective")),
            terminal = json.getBoolean("terminal"),
            issuerId = json.getString("issuerId"),
            issuedAtSeconds = json.getLong("issuedAt"),
            sequence = json.getLong("sequence"),
            eventId = json.getString("eventId"),
            signatureKeyId = signature.getString("keyId"),
            signatureValue = signature.getString("value"),
            verification = SignatureVerification.UNVERIFIED,
        )
        // The canonical bytes use the stage and objective strings exactly as received, not their
        // enum forms, so verification covers the server's own text.
        val canonical = receiptCanonical(
            RECEIPT_PROTOCOL, receipt.receiptId, receipt.subjectId, receipt.incidentId, receipt.payloadHash,
            json.getString("stage"), json.getString("deliveryObjective"), receipt.terminal, receipt.issuerId,
            receipt.issuedAtSeconds, receipt.sequence, receipt.eventId,
        )
        val verifier = receiptSignatureVerifier
        // A missing verifier, a false result, or any exception from verify or decodeSignature
        // leaves the receipt unverified instead of failing the decode.
        val verified = verifier != null && runCatching {
            verifier.verify(receipt.signatureKeyId, canonical, decodeSignature(receipt.signatureValue))
        }.getOrDefault(false)
        return if (verified) receipt.copy(verification = SignatureVerification.VERIFIED) else receipt
    }

    /**
     * The embedded receipt goes through the same decoding and signature check as a standalone one.
     */
    private fun decodeTombstone(json: JSONObject): ServerTombstone = ServerTombstone(
        tombstoneId = json.getString("tombstoneId"),
        messageId = json.getString("messageId"),
        incidentId = json.getString("incidentId"),
        payloadHash = json.getString("payloadHash"),
        achievedStage = ServerEvidenceStage.fromWire(json.getString("achievedStage")),
        deliveryObjective = DeliveryObjective.fromWire(json.getString("deliveryObjective")),
        sequence = json.getLong("sequence"),
        retainUntilSeconds = json.getLong("retainUntil"),
        receipt = decodeReceipt(json.getJSONObject("receipt")),
    )

    /**
     * runCatching would otherwise swallow coroutine cancellation, so onFailure rethrows it; a
     * non-2xx status becomes a failure through requireSuccess.
     */
    private suspend fun postForSuccess(endpoint: String, path: String, body: JSONObject): Result<Unit> = runCatching {
        requireSuccess(executeSigned(endpoint, "POST", path, emptyMap(), jsonBytes(body), 64 * 1024))
    }.onFailure { if (it is kotlinx.coroutines.CancellationException) throw it }

    /**
     * validateNodePair throws before any JSON is built.
     */
    private fun NodeRegistration.json(): JSONObject {
        validateNodePair(clientId, deviceUid)
        return JSONObject()
            .put("clientId", clientId)
            .put("deviceUid", deviceUid)
            .put("name", name)
            .put("appVersion", appVersion)
            .put("capabilities", capabilities)
    }

    fun cancelInFlight() {
        // Iterates over a snapshot, because finishing calls remove themselves from the set during
        // the loop.
        inFlight.toList().forEach(CancelInFlight)
    }

    /**
     * shutdown lets already queued work finish but accepts no new tasks; evictAll closes the idle
     * connections.
     */
    override fun close() {
        cancelInFlight()
        http.dispatcher.executorService.shutdown()
        http.connectionPool.evictAll()
    }

    companion object {
        const val SIGNATURE_HEADER = "X-Alvora-Signature"
        val EMPTY_BODY = ByteArray(0)
        private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()
        /**
         * Matches a decimal of 1 to 19 digits with no leading zero.
         */
        private val EVIDENCE_CURSOR = Regex("(?:0|[1-9][0-9]{0,18})")
        /**
         * Label passed to the HMAC to derive the content key; changing it changes the key for all
         * encrypted content.
         */
        private const val CONTENT_KEY_LABEL = "FM1-TELEMETRY-KEY"
        /**
         * Ten minutes.
         */
        private const val CLOCK_CONFIDENCE_MILLIS = 10L * 60L * 1_000L
        private const val RECEIPT_PROTOCOL = 2
        /**
         * Largest page accepted from any poll; the tombstone poll also requests 24.
         */
        private const val PAGE_LIMIT = 24

        fun jsonBytes(json: JSONObject): ByteArray = json.toString().toByteArray(StandardCharsets.UTF_8)

        fun requireSuccess(response: Response) {
            // Example: 204 passes, while 304 or 500 throws IOException with the code in the
            // message.
            if (response.code !in 200..299) throw IOException("Control center answered HTTP ${response.code}")
        }

        fun validateNodePair(publicNodeId: String, wireNodeId: String) = requireNodePair(publicNodeId, wireNodeId)

        /** Strict UTF-8: malformed bytes throw instead of turning into replacement characters. */
        fun decodeUtf8(bytes: ByteArray): String = StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString()

        /** The public node id is the wire UUID's 128 bits read as one unsigned decimal number. */
        fun publicNodeIdForWireUuid(wireUuid: String): String {
            val uuid = UUID.fromString(wireUuid)
            // UUID.fromString accepts uppercase and unpadded forms, so this round trip admits only
            // the canonical lowercase text.
            require(uuid.toString() == wireUuid) { "Wire node id must be a canonical lowercase UUID" }
            // Builds 16 big-endian bytes, most significant half first; signum 1 keeps a set top
            // bit from making the number negative. Example: "00000000-0000-0000-0000-000000000001"
            // gives "1".
            val bytes = ByteBuffer.allocate(16).putLong(uuid.mostSignificantBits).putLong(uuid.leastSignificantBits).array()
            return BigInteger(1, bytes).toString()
        }

        /**
         * Keeps issuedAt and expiresAt both as server seconds and as local millis shifted by the
         * given offset. A lease issued for a different node pair throws.
         */
        fun decodeGatewayLeaseResponse(
            text: String,
            publicNodeId: String,
            wireNodeId: String,
            clockOffsetSeconds: Long,
        ): GatewayLease {
            val json = JSONObject(text)
            val signature = json.getJSONObject("signature")
            val issuedAt = json.getLong("issuedAt")
            val expiresAt = json.getLong("expiresAt")
            // Example: expiresAt 1030 with offset 30 gives expiresAtMillis 1_000_000;
            // multiplyExact throws on overflow.
            return GatewayLease(
                leaseId = json.getString("leaseId"),
                gatewayNodeId = json.getString("gatewayNodeId"),
                gatewayWireNodeId = json.getString("gatewayWireNodeId"),
                serverId = json.getString("serverId"),
                issuedAtServerSeconds = issuedAt,
                expiresAtServerSeconds = expiresAt,
                issuedAtMillis = Math.multiplyExact(issuedAt - clockOffsetSeconds, 1000L),
                expiresAtMillis = Math.multiplyExact(expiresAt - clockOffsetSeconds, 1000L),
                sequence = json.getLong("sequence"),
                signatureAlgorithm = signature.getString("algorithm"),
                signatureKeyId = signature.getString("keyId"),
                signatureValue = signature.getString("value"),
            ).also {
                // Checked once the lease is built, so a mismatch throws instead of returning a
                // lease for another node.
                require(it.gatewayNodeId == publicNodeId && it.gatewayWireNodeId == wireNodeId) {
                    "Gateway lease was issued for another node"
                }
            }
        }

        /** Network failures may pass later; a request the client itself refuses never will. */
        fun sendFailureResult(failure: Throwable): SendResult = when (failure) {
            is IllegalArgumentException -> SendResult.Rejected(failure.safeMessage())
            else -> SendResult.Retryable(failure.safeMessage())
        }

        /** 2xx accepted; 408, 425, 429 and 5xx may pass later; any other status is refused. */
        fun sendResultForStatus(code: Int, success: Boolean): SendResult = when {
            // Example: 201 gives Accepted, 429 or 503 gives Retryable, and 401 or 404 gives
            // Rejected.
            code in 200..299 -> SendResult.Accepted(delivered = success)
            code == 408 || code == 425 || code == 429 || code in 500..599 ->
                SendResult.Retryable("Control center answered HTTP $code")
            else -> SendResult.Rejected("Control center answered HTTP $code")
        }

        /**
         * Local milliseconds to server seconds. Only a direct origin was stamped by this device's
         * clock, so only it gets the offset; the result is at least 1 and never after server now.
         */
        fun telemetryTimestampSeconds(
            timestampMillis: Long,
            directOrigin: Boolean,
            offsetSeconds: Long,
            serverNowSeconds: Long,
        ): Long {
            // Example: 1_000_500 ms, direct, offset 30 gives 1030, or 1020 when serverNow is 1020.
            // A relayed event keeps 1000, and 0 ms becomes 1.
            val seconds = timestampMillis / 1000L + if (directOrigin) offsetSeconds else 0L
            // coerceAtLeast keeps the range valid when serverNow is below 1, since coerceIn throws
            // on an empty range.
            return seconds.coerceIn(1L, serverNowSeconds.coerceAtLeast(1L))
        }

        /**
         * sendBundleV2 calls this only with Retryable or Rejected values; Accepted is mapped to
         * Rejected.
         */
        private fun SendResult.toBundleResult(): BundleSendResult = when (this) {
            is SendResult.Accepted -> BundleSendResult.Rejected("Unexpected acceptance")
            is SendResult.Retryable -> BundleSendResult.Retryable(detail)
            is SendResult.Rejected -> BundleSendResult.Rejected(detail)
        }

        /**
         * getJSONObject throws if any element is not an object.
         */
        private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map(::getJSONObject)
    }
}
