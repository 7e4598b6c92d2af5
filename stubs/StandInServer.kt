// Stand-in for the Garrolor app's backend server, used by the app's tests and by the local start
// command. It is NOT the real service: all state lives in memory, there are no accounts, and the
// "ChatGPT side" is a set of plain Kotlin methods on this class instead of a real integration.
// The phone-facing HTTP API mirrors com.garrolor.android.pairing.HttpPairingApi; this file must
// not depend on any app class.
package com.garrolor.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.Base64

/**
 * In-memory stand-in for the app's server. Pass port 0 to get a free port; read [port] or
 * [baseUrl] after [start]. Every state change happens under one lock, so HTTP calls and the
 * ChatGPT-side methods may be used from any thread.
 */
class StandInServer(port: Int, private val clock: () -> Long = { System.currentTimeMillis() / 1000 }) {
    private val requestedPort = port
    private val lock = Any()
    private val random = SecureRandom()
    private var http: HttpServer? = null

    private class Link(val code: String, val pollToken: String, var expiresAt: Long) {
        var confirmed = false
        var consumed = false // tokens were handed out; the intent cannot be used again
    }

    private class Session(var accessToken: String, var refreshToken: String, var accessExpiresAt: Long) {
        var pushInstallationId: String? = null
    }

    private class CardRequest(val stackId: String, val expiresAt: Long) {
        var state = "open"
        var stack: JsonObject? = null
    }

    private class CatalogUpload(val entries: MutableList<JsonObject> = mutableListOf(), var nextPage: Int = 0)

    private val links = LinkedHashMap<String, Link>()        // intent id -> link
    private val sessions = mutableListOf<Session>()           // oldest first
    private val deliveries = LinkedHashMap<String, JsonObject>() // event id -> envelope, queue order
    private val receipts = LinkedHashMap<String, String>()    // event id -> outcome
    private val uploads = HashMap<String, CatalogUpload>()    // catalog upload id -> pages so far
    private var currentCatalog: List<JsonObject>? = null
    private var currentFingerprint: String? = null
    private val cardRequests = LinkedHashMap<String, CardRequest>() // request id -> request, oldest first

    /** Lifetime of newly issued access tokens, in seconds. */
    @Volatile var accessTtlSeconds: Long = DEFAULT_ACCESS_TTL_SECONDS

    /** The bound port once started (useful with port 0), else the requested one. */
    val port: Int get() = http?.address?.port ?: requestedPort
    val baseUrl: String get() = "http://127.0.0.1:$port/"

    fun start() {
        synchronized(lock) {
            check(http == null) { "already started" }
            http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0).apply {
                createContext("/") { exchange -> handle(exchange) }
                start()
            }
        }
    }

    fun stop() {
        // HttpServer.stop waits for the dispatcher thread, which may be waiting for the lock.
        val running = synchronized(lock) { http.also { http = null } }
        running?.stop(0)
    }

    /** Forgets every link, session, delivery, receipt, catalog and card request. */
    fun reset(): Unit = synchronized(lock) {
        links.clear(); sessions.clear(); deliveries.clear(); receipts.clear(); uploads.clear()
        currentCatalog = null; currentFingerprint = null; cardRequests.clear()
        accessTtlSeconds = DEFAULT_ACCESS_TTL_SECONDS
    }

    // ---- ChatGPT side -------------------------------------------------------------------------

    /** Confirms the link showing this code ("ABCD 2345" or "ABCD2345"); false if unknown or expired. */
    fun confirmCode(code: String): Boolean = synchronized(lock) {
        val wanted = code.filterNot { it.isWhitespace() || it == '-' }.uppercase()
        val link = links.values.firstOrNull { it.code == wanted && !it.consumed && now() < it.expiresAt }
            ?: return false
        link.confirmed = true
        true
    }

    /** Queues {"stack": stack} in a fresh envelope; returns its event id. */
    fun publishStack(stack: JsonObject): String = publishEnvelope(newEnvelope("stack", stack))

    /** Queues {"mutation": mutation} in a fresh envelope; returns its event id. */
    fun publishMutation(mutation: JsonObject): String = publishEnvelope(newEnvelope("mutation", mutation))

    /** Queues an envelope exactly as given (it may be invalid on purpose); returns its event id. */
    fun publishEnvelope(envelope: JsonObject): String = synchronized(lock) {
        val eventId = (envelope["event_id"] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: newId()
        deliveries[eventId] = envelope
        eventId
    }

    /** Asks the phone for a stack; returns the request id. */
    fun requestStack(stackId: String, expiresIn: Long = 600): String = synchronized(lock) {
        newId().also { cardRequests[it] = CardRequest(stackId, now() + expiresIn) }
    }

    fun receipts(): Map<String, String> = synchronized(lock) { LinkedHashMap(receipts) }
    fun pendingDeliveries(): Int = synchronized(lock) { deliveries.size }
    fun catalog(): List<JsonObject>? = synchronized(lock) { currentCatalog }
    fun catalogFingerprint(): String? = synchronized(lock) { currentFingerprint }

    /** The stack object the phone uploaded for this request, if any. */
    fun uploadedPackage(requestId: String): JsonObject? = synchronized(lock) { cardRequests[requestId]?.stack }

    /** "open", "ready" or "missing"; also "expired" for an open request past its expiry, "unknown" for an unknown id. */
    fun requestState(requestId: String): String = synchronized(lock) {
        val request = cardRequests[requestId] ?: return "unknown"
        if (request.state == "open" && now() >= request.expiresAt) "expired" else request.state
    }

    /** Installation id registered by the most recently paired session. */
    fun pushInstallationId(): String? = synchronized(lock) { sessions.lastOrNull()?.pushInstallationId }
    fun isPaired(): Boolean = synchronized(lock) { sessions.isNotEmpty() }

    /** Every current access token stops working; refresh tokens still do. */
    fun expireAccessTokens(): Unit = synchronized(lock) { sessions.forEach { it.accessExpiresAt = now() } }

    /** As if the user disconnected the phone in ChatGPT: every session is gone. */
    fun revokeAll(): Unit = synchronized(lock) { sessions.clear() }

    /** Every link code not yet used expires now. */
    fun expireCodes(): Unit = synchronized(lock) {
        links.values.filter { !it.consumed }.forEach { it.expiresAt = minOf(it.expiresAt, now()) }
    }

    // ---- phone side: routing ------------------------------------------------------------------

    private class HttpError(val status: Int, message: String) : Exception(message)
    private class Reply(val status: Int, val body: JsonObject?)

    private inner class Call(val args: List<String>, val bearer: String?, private val rawBody: String) {
        var session: Session? = null
        val body: JsonObject by lazy { parseObject(rawBody) }
        val device: Session get() = session!!
    }

    private inner class Route(val method: String, path: String, val needsSession: Boolean, val run: (Call) -> Reply) {
        val pattern = Regex(path.replace("{id}", "([^/]+)"))
    }

    private val routes = listOf(
        Route("POST", "v1/device-links", false) { createLink(it.body) },
        Route("GET", "v1/device-links/{id}", false) { linkStatus(it.args[0], it.bearer) },
        Route("POST", "v1/device/session/refresh", false) { refresh(it.body) },
        Route("GET", "v1/device/status", true) {
            ok { put("connected", true); put("push_registered", it.device.pushInstallationId != null) }
        },
        Route("POST", "v1/device/revoke", true) { sessions.remove(it.device); Reply(204, null) },
        Route("PUT", "v1/device/push-registration", true) {
            it.device.pushInstallationId = it.body.requiredString("installation_id")
            ok { put("registered", true) }
        },
        Route("GET", "v1/device/deliveries/next", true) {
            ok { deliveries.values.firstOrNull()?.let { envelope -> put("delivery", envelope) } }
        },
        Route("POST", "v1/device/deliveries/{id}/receipt", true) { receipt(it.args[0], it.body) },
        Route("GET", "v1/device/stack-catalog", true) {
            val fingerprint = currentFingerprint
            if (currentCatalog == null) ok { put("catalog_state", "waiting_for_phone") }
            else ok { put("catalog_state", "ready"); if (fingerprint != null) put("catalog_fingerprint", fingerprint) }
        },
        Route("PUT", "v1/device/stack-catalog", true) { catalogPage(it.body) },
        Route("GET", "v1/device/card-requests/next", true) { nextCardRequest() },
        Route("PUT", "v1/device/card-requests/{id}/package", true) {
            val stack = it.body["stack"] as? JsonObject ?: throw HttpError(400, "stack must be an object")
            val request = openCardRequest(it.args[0])
            if ((stack["stack_id"] as? JsonPrimitive)?.content != request.stackId) {
                throw HttpError(400, "stack_id does not match the request")
            }
            request.state = "ready"
            request.stack = stack
            ok { put("package_state", "ready") }
        },
        Route("POST", "v1/device/card-requests/{id}/missing", true) {
            openCardRequest(it.args[0]).state = "missing"
            ok { put("request_state", "missing") }
        },
    )

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val rawBody = exchange.requestBody.readBytes().decodeToString()
            val path = exchange.requestURI.path.trim('/')
            val bearer = exchange.requestHeaders.getFirst("Authorization")
                ?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()
            synchronized(lock) {
                val route = routes.firstOrNull { it.method == exchange.requestMethod && it.pattern.matches(path) }
                    ?: throw HttpError(404, "no such endpoint")
                val call = Call(route.pattern.matchEntire(path)!!.groupValues.drop(1), bearer, rawBody)
                if (route.needsSession) call.session = authenticate(bearer)
                route.run(call)
            }
        } catch (e: HttpError) {
            Reply(e.status, buildJsonObject { put("error", e.message) })
        } catch (e: Exception) {
            Reply(500, buildJsonObject { put("error", e.toString()) })
        }
        try {
            if (reply.body == null) {
                exchange.sendResponseHeaders(reply.status, -1)
            } else {
                val bytes = reply.body.toString().encodeToByteArray()
                exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
                exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
                exchange.responseBody.write(bytes)
            }
        } finally {
            exchange.close()
        }
    }

    // ---- phone side: handlers (called with the lock held) -------------------------------------

    private fun createLink(body: JsonObject): Reply {
        body.requiredString("installation_nonce")
        val intentId = newId()
        val link = Link(newCode(), newId(), now() + LINK_TTL_SECONDS)
        links[intentId] = link
        return ok {
            put("intent_id", intentId); put("code", link.code)
            put("poll_token", link.pollToken); put("expires_in", LINK_TTL_SECONDS)
        }
    }

    private fun linkStatus(intentId: String, pollToken: String?): Reply {
        val link = links[intentId] ?: throw HttpError(410, "unknown device link")
        if (pollToken != link.pollToken) throw HttpError(401, "wrong poll token")
        if (link.consumed) throw HttpError(410, "device link already used")
        if (now() >= link.expiresAt) return ok { put("status", "expired") }
        if (!link.confirmed) return ok { put("status", "pending") }
        link.consumed = true
        val session = Session(newId(), newId(), now() + accessTtlSeconds)
        sessions += session
        return ok { put("status", "connected"); putTokens(session) }
    }

    private fun refresh(body: JsonObject): Reply {
        val token = body.requiredString("refresh_token")
        val session = sessions.firstOrNull { it.refreshToken == token } ?: throw HttpError(401, "unknown refresh token")
        session.accessToken = newId()
        session.refreshToken = newId()
        session.accessExpiresAt = now() + accessTtlSeconds
        return ok { putTokens(session) }
    }

    private fun authenticate(token: String?): Session =
        sessions.firstOrNull { token != null && it.accessToken == token && now() < it.accessExpiresAt }
            ?: throw HttpError(401, "missing, unknown or expired access token")

    private fun receipt(eventId: String, body: JsonObject): Reply {
        val outcome = body.requiredString("outcome")
        // A repeated receipt (the phone retrying after a lost answer) gets the recorded outcome back.
        val recorded = if (deliveries.remove(eventId) != null) outcome.also { receipts[eventId] = it }
        else receipts[eventId] ?: throw HttpError(404, "unknown event")
        return ok { put("receipt_state", "applied"); put("operation_result", recorded) }
    }

    private fun catalogPage(body: JsonObject): Reply {
        val stacks = body["stacks"] as? JsonArray ?: throw HttpError(400, "stacks must be an array")
        val entries = stacks.map { it as? JsonObject ?: throw HttpError(400, "each stack must be an object") }
        val uploadId = body.optionalString("upload_id") ?: UNPAGED_UPLOAD
        val pageIndex = body.optionalPrimitive("page_index")?.let { it.intOrNull ?: throw HttpError(400, "bad page_index") } ?: 0
        val isLast = body.optionalPrimitive("is_last")?.let { it.booleanOrNull ?: throw HttpError(400, "bad is_last") } ?: true
        if (pageIndex == 0) uploads[uploadId] = CatalogUpload()
        val upload = uploads[uploadId]?.takeIf { it.nextPage == pageIndex }
            ?: throw HttpError(409, "page $pageIndex out of order for upload $uploadId")
        upload.entries += entries
        upload.nextPage += 1
        if (isLast) {
            uploads.remove(uploadId)
            currentCatalog = upload.entries.toList()
            currentFingerprint = body.optionalString("catalog_fingerprint")
        }
        return ok { put("catalog_state", if (isLast) "ready" else "uploading"); put("stack_count", upload.entries.size) }
    }

    private fun nextCardRequest(): Reply {
        val now = now()
        val next = cardRequests.entries.firstOrNull { (_, r) -> r.state == "open" && now < r.expiresAt }
            ?: return ok { }
        return ok {
            put("request", buildJsonObject {
                put("request_id", next.key); put("stack_id", next.value.stackId)
                put("expires_in", next.value.expiresAt - now)
            })
        }
    }

    private fun openCardRequest(requestId: String): CardRequest =
        cardRequests[requestId]?.takeIf { it.state == "open" && now() < it.expiresAt }
            ?: throw HttpError(404, "unknown, closed or expired card request")

    // ---- helpers ------------------------------------------------------------------------------

    private fun now(): Long = clock()

    private fun ok(fill: JsonObjectBuilder.() -> Unit) = Reply(200, buildJsonObject(fill))

    private fun JsonObjectBuilder.putTokens(session: Session) {
        put("token_type", "Bearer"); put("access_token", session.accessToken)
        put("refresh_token", session.refreshToken)
        put("expires_in", session.accessExpiresAt - now())
    }

    private fun newEnvelope(kind: String, payload: JsonObject) = buildJsonObject {
        put("event_id", newId()); put("operation_id", newId())
        put(kind, payload); put("expires_in", DELIVERY_TTL_SECONDS)
    }

    /** 32 random bytes as 43 URL-safe base64 characters. */
    private fun newId(): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))

    private fun newCode(): String {
        while (true) {
            val code = String(CharArray(8) { CODE_ALPHABET[random.nextInt(CODE_ALPHABET.length)] })
            if (links.values.none { it.code == code && !it.consumed && now() < it.expiresAt }) return code
        }
    }

    private fun parseObject(text: String): JsonObject =
        (try { Json.parseToJsonElement(text) } catch (e: IllegalArgumentException) { null }) as? JsonObject
            ?: throw HttpError(400, "body must be a JSON object")

    private fun JsonObject.optionalPrimitive(key: String): JsonPrimitive? = when (val value = this[key]) {
        null, JsonNull -> null
        is JsonPrimitive -> value
        else -> throw HttpError(400, "$key must be a plain value")
    }

    private fun JsonObject.optionalString(key: String): String? =
        optionalPrimitive(key)?.let { if (it.isString) it.content else throw HttpError(400, "$key must be a string") }

    private fun JsonObject.requiredString(key: String): String =
        optionalString(key)?.takeIf { it.isNotBlank() } ?: throw HttpError(400, "$key is required")

    companion object {
        const val DEFAULT_ACCESS_TTL_SECONDS = 900L
        const val LINK_TTL_SECONDS = 600L
        const val DELIVERY_TTL_SECONDS = 86_400L
        private const val CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        private const val UNPAGED_UPLOAD = "-"
    }
}
