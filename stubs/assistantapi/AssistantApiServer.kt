// Stand-in for the assistant platform's HTTP API, a server that can't be had here: a small server on
// 127.0.0.1 that answers each path from the request it gets. It hands out and remembers assistant,
// thread and run ids, echoes the assistant's fields, streams a run's audio back as server-sent
// events (the request's own audio hex, in chunks, after a "run" event, then a base_resp of status 0),
// lets a run be cancelled, and refuses a request without a Bearer key with a non-zero base_resp.
package assistantapi

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * Answers the assistant API's assistant, thread, run-stream and cancel paths from memory on a
 * loopback port instead of the real service, and differs from it where the real service does more.
 * Any non-empty Bearer key is accepted, where the real service checks that the key is valid. A
 * run's stream sends back the request's own audio messages, joined and cut into 8000-character
 * chunks sent 20 ms apart, instead of a reply the assistant produces.
 */
class AssistantApiServer {
    class Received(val path: String, val query: String?, val headers: Headers, val body: JsonObject)

    /** Every request in the order it came. */
    val received = CopyOnWriteArrayList<Received>()
    /** Every id handed out, in order. */
    val handedOut = CopyOnWriteArrayList<String>()
    private val assistants = ConcurrentHashMap.newKeySet<String>()
    private val threads = ConcurrentHashMap.newKeySet<String>()
    // run id -> cancelled
    private val runs = ConcurrentHashMap<String, Boolean>()
    private val ids = AtomicInteger()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val text = exchange.requestBody.readBytes().decodeToString()
        val body = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: JsonObject()
        received += Received(path, exchange.requestURI.rawQuery, exchange.requestHeaders, body)
        val stream = path == "/v1/threads/run/create_stream"
        val key = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer")?.trim()
        val answer = when {
            key.isNullOrEmpty() -> baseResp(1004, "authorization required: Bearer key missing")
            path == "/v1/assistants/create" -> createAssistant(body)
            path == "/v1/threads/create" -> newId("thread").let { threads += it; created(it, "thread") }
            path == "/v1/threads/run/cancel" -> cancelRun(body)
            stream -> return runStream(exchange, body)
            else -> baseResp(1000, "unknown path $path")
        }
        if (stream) events(exchange, null) { send -> send(answer) } else json(exchange, answer)
    }

    private fun createAssistant(body: JsonObject): JsonObject {
        for (field in listOf("model", "name", "instructions")) {
            if (body.get(field)?.asString.isNullOrEmpty()) return baseResp(2013, "invalid params: $field")
        }
        val id = newId("asst")
        assistants += id
        return created(id, "assistant").also { answer ->
            body.entrySet().forEach { (k, v) -> answer.add(k, v) }
            answer.addProperty("status", "available")
        }
    }

    private fun cancelRun(body: JsonObject): JsonObject {
        val runId = body.get("run_id")?.asString
        if (runId == null || runs.replace(runId, true) == null) return baseResp(2013, "run not found: $runId")
        return created(runId, "run").apply { addProperty("status", "cancelled") }
    }

    private fun runStream(exchange: HttpExchange, body: JsonObject) {
        val threadId = body.get("thread_id")?.asString
        val assistantId = body.get("assistant_id")?.asString
        val refusal = when {
            threadId !in threads -> baseResp(2013, "thread not found: $threadId")
            assistantId !in assistants -> baseResp(2013, "assistant not found: $assistantId")
            else -> null
        }
        if (refusal != null) return events(exchange, null) { send -> send(refusal) }
        val runId = newId("run")
        runs[runId] = false
        val audio = ((body.get("messages") as? JsonArray) ?: JsonArray())
            .map { it.asJsonObject }
            .filter { it.get("type")?.asInt == AUDIO_MESSAGE }
            .joinToString("") { it.get("content").asString }
        events(exchange, "trace_$runId") { send ->
            send(created(runId, "run").apply {
                addProperty("status", "in_progress")
                addProperty("thread_id", threadId)
                addProperty("assistant_id", assistantId)
            }.let { JsonObject().apply { add("data", it) } })
            for (chunk in audio.chunked(CHUNK_HEX)) {
                Thread.sleep(CHUNK_INTERVAL_MS)
                if (runs[runId] == true) return@events
                send(JsonObject().apply { add("data", audioMessage(runId, threadId, chunk)) })
            }
            runs.remove(runId)
            send(baseResp(0, "success"))
        }
    }

    private fun audioMessage(runId: String, threadId: String?, hex: String) = created(newId("msg"), "message").apply {
        addProperty("run_id", runId)
        addProperty("thread_id", threadId)
        addProperty("role", "ai")
        add("content", JsonArray().apply {
            add(JsonObject().apply {
                addProperty("type", "audio_file")
                add("audio_file", JsonObject().apply { addProperty("value", hex) })
            })
        })
    }

    private fun events(exchange: HttpExchange, traceId: String?, body: ((JsonObject) -> Unit) -> Unit) {
        exchange.responseHeaders.add("Content-Type", "text/event-stream")
        traceId?.let { exchange.responseHeaders.add("Trace-Id", it) }
        exchange.sendResponseHeaders(200, 0)
        val out = exchange.responseBody
        body { event ->
            out.write("data: $event\n\n".toByteArray())
            out.flush()
        }
    }

    private fun json(exchange: HttpExchange, answer: JsonObject) {
        val bytes = answer.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun newId(prefix: String) = "${prefix}_${ids.incrementAndGet()}".also { handedOut += it }

    private fun created(id: String, kind: String) = JsonObject().apply {
        addProperty("id", id)
        addProperty("object", kind)
        addProperty("created_at", System.currentTimeMillis() / 1000)
        add("base_resp", baseResp(0, "success").get("base_resp"))
    }

    private fun baseResp(code: Int, message: String) = JsonObject().apply {
        add("base_resp", JsonObject().apply {
            addProperty("status_code", code)
            addProperty("status_msg", message)
        })
    }

    companion object {
        const val AUDIO_MESSAGE = 2
        const val CHUNK_HEX = 8000
        const val CHUNK_INTERVAL_MS = 20L
    }
}
