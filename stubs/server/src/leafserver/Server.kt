// Stand-in for the app's backend (not served): a small in-memory HTTP server answering the API the
// app's request classes call. This file holds the HTTP plumbing: start/stop, routing, body parsing.
package leafserver

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.Properties

/** Thrown by handlers to answer with an error status and an optional JSON body and headers. */
class HttpError(val status: Int, val body: JsonElement? = null, val headers: Map<String, String> = emptyMap()) :
    RuntimeException("HTTP $status")

class Reply(val status: Int, val body: ByteArray, val contentType: String, val headers: Map<String, String> = emptyMap())

fun jsonReply(body: JsonElement, status: Int = 200) = Reply(status, gson.toJson(body).toByteArray(), "application/json; charset=utf-8")

class FilePart(val fileName: String, val contentType: String, val bytes: ByteArray)

/** Who may call a route: the app itself (Basic client credentials), a signed-in user (Bearer), or anyone. */
enum class Auth { CLIENT, USER, NONE }

/** One incoming request, with its parsed parameters and, for USER routes, the caller's session. */
class Call(
    val method: String,
    val path: String,
    val pathParams: Map<String, String>,
    val query: Map<String, List<String>>,
    val form: Map<String, List<String>>,
    val files: Map<String, FilePart>,
    private val exchange: HttpExchange,
) {
    lateinit var session: Session
    val user: User get() = session.user

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)
    fun param(name: String): String? = form[name]?.firstOrNull() ?: query[name]?.firstOrNull()
    fun params(name: String): List<String> = form[name] ?: query[name] ?: emptyList()
    fun has(name: String): Boolean = form.containsKey(name) || query.containsKey(name)
    fun path(name: String): String = pathParams.getValue(name)
    fun pathId(name: String): Long = path(name).toLongOrNull() ?: throw notFound()

    /** Absolute base for URLs handed out (avatars, captcha images), as the client reached us. */
    val baseUrl: String get() = "http://" + (header("Host") ?: exchange.localAddress.let { "${it.hostString}:${it.port}" })
}

class Route(val method: String, pattern: String, val auth: Auth, val allowPendingUpgrade: Boolean, val handler: (Call) -> Reply) {
    val names = Regex("\\{(\\w+)}").findAll(pattern).map { it.groupValues[1] }.toList()
    val regex = Regex("^" + pattern.split(Regex("\\{\\w+}")).joinToString("([^/]+)") { Regex.escape(it) } + "$")
}

class Router {
    val routes = mutableListOf<Route>()

    fun get(p: String, auth: Auth = Auth.USER, pending: Boolean = false, h: (Call) -> Reply) = add("GET", p, auth, pending, h)
    fun post(p: String, auth: Auth = Auth.USER, pending: Boolean = false, h: (Call) -> Reply) = add("POST", p, auth, pending, h)
    fun put(p: String, auth: Auth = Auth.USER, pending: Boolean = false, h: (Call) -> Reply) = add("PUT", p, auth, pending, h)
    fun patch(p: String, auth: Auth = Auth.USER, pending: Boolean = false, h: (Call) -> Reply) = add("PATCH", p, auth, pending, h)
    fun delete(p: String, auth: Auth = Auth.USER, pending: Boolean = false, h: (Call) -> Reply) = add("DELETE", p, auth, pending, h)

    private fun add(method: String, pattern: String, auth: Auth, pending: Boolean, h: (Call) -> Reply) {
        routes.add(Route(method, pattern, auth, pending, h))
    }

    fun find(method: String, path: String): Pair<Route, Map<String, String>>? {
        for (r in routes) {
            if (r.method != method) continue
            val m = r.regex.matchEntire(path) ?: continue
            return r to r.names.zip(m.groupValues.drop(1).map { URLDecoder.decode(it, "UTF-8") }).toMap()
        }
        return null
    }
}

class LeafServer private constructor(val state: ServerState, private val http: HttpServer, private val log: Boolean) {
    val port: Int get() = http.address.port
    val url: String get() = "http://127.0.0.1:$port"
    private val router = Router().also { accountRoutes(it, state) }
        .also { deviceRoutes(it, state) }
        .also { studentRoutes(it, state) }
        .also { paperRoutes(it, state) }
        .also { clazzRoutes(it, state) }
        .also { teacherHomeworkRoutes(it, state) }
        .also { coursewareRoutes(it, state) }
        .also { errorbagRoutes(it, state) }
        .also { teacherFollowupRoutes(it, state) }
        .also { teacherStudyRoutes(it, state) }
        .also { speakingRoutes(it, state) }
        .also { rosterRoutes(it, state) }
        .also { cartRoutes(it, state) }
        .also { studyRoutes(it, state) }
        .also { gradingRoutes(it, state) }

    fun stop() = http.stop(0)

    private fun handle(ex: HttpExchange) {
        val reply = try {
            synchronized(state) { dispatch(ex) }
        } catch (e: HttpError) {
            val body = e.body ?: JsonObject().apply { addProperty("error", "http_${e.status}") }
            val r = jsonReply(body, e.status)
            Reply(r.status, r.body, r.contentType, e.headers)
        } catch (e: Exception) {
            e.printStackTrace()
            jsonReply(JsonObject().apply { addProperty("error", "server_error"); addProperty("reason", e.toString()) }, 500)
        }
        if (log) System.err.println("${ex.requestMethod} ${ex.requestURI} -> ${reply.status}")
        reply.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        ex.responseHeaders.set("Content-Type", reply.contentType)
        ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (reply.body.isNotEmpty()) ex.responseBody.use { it.write(reply.body) }
        ex.close()
    }

    private fun dispatch(ex: HttpExchange): Reply {
        val method = ex.requestMethod.uppercase()
        val path = ex.requestURI.rawPath
        val (route, pathParams) = router.find(method, path) ?: throw notFound()
        val body = ex.requestBody.readBytes()
        val contentType = ex.requestHeaders.getFirst("Content-Type") ?: ""
        val files = HashMap<String, FilePart>()
        val form = when {
            contentType.startsWith("multipart/") -> parseMultipart(body, contentType, files)
            else -> parseUrlEncoded(String(body, Charsets.UTF_8))
        }
        val call = Call(method, path, pathParams, parseUrlEncoded(ex.requestURI.rawQuery ?: ""), form, files, ex)
        val authorization = ex.requestHeaders.getFirst("Authorization") ?: ""
        when (route.auth) {
            Auth.CLIENT -> checkClient(authorization)
            Auth.USER -> {
                call.session = state.authenticate(authorization.removePrefix("Bearer ").trim().takeIf { authorization.startsWith("Bearer ") })
                if (call.session.requireUpgrade && !route.allowPendingUpgrade) {
                    throw HttpError(403, errorJson("upgrade_required", "请先完成短信验证"))
                }
            }
            Auth.NONE -> {}
        }
        return route.handler(call)
    }

    private fun checkClient(authorization: String) {
        val decoded = authorization.takeIf { it.startsWith("Basic ") }
            ?.let { runCatching { String(Base64.getDecoder().decode(it.substring(6).trim())) }.getOrNull() }
        val (id, secret) = decoded?.split(":", limit = 2)?.takeIf { it.size == 2 } ?: listOf("", "")
        if (state.seed.clients.none { it.id == id && it.secret == secret }) {
            throw HttpError(401, errorJson("invalid_client", "客户端认证失败"), mapOf("WWW-Authenticate" to "Basic realm=\"leaf\""))
        }
    }

    companion object {
        /** Starts the server on 127.0.0.1:[port] (0 picks a free port) with fresh state loaded from [seed]. */
        @JvmStatic
        @JvmOverloads
        fun start(port: Int = 0, seed: File = defaultSeedFile(), log: Boolean = false): LeafServer {
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            val server = LeafServer(ServerState.load(seed), http, log)
            http.createContext("/") { server.handle(it) }
            http.start()
            return server
        }

        /** seed.json: the system property leaf.server.seed, else stubs/server/seed.json in the working dir or a parent. */
        fun defaultSeedFile(): File {
            System.getProperty("leaf.server.seed")?.let { return File(it) }
            var dir: File? = File("").absoluteFile
            while (dir != null) {
                val f = File(dir, "stubs/server/seed.json")
                if (f.isFile) return f
                dir = dir.parentFile
            }
            return File("stubs/server/seed.json")
        }

        /** Runs on its own at the port of LEAF_API_BASE_URL in the app's config.properties (arg 0 overrides the file). */
        @JvmStatic
        fun main(args: Array<String>) {
            val config = File(args.getOrNull(0) ?: defaultSeedFile().absoluteFile.parentFile.parentFile.parentFile
                .resolve("src/main/assets/config.properties").path)
            val props = Properties().apply { config.inputStream().use { load(it) } }
            val port = Regex(":(\\d+)").find(props.getProperty("LEAF_API_BASE_URL"))!!.groupValues[1].toInt()
            val server = start(port, log = true)
            server.state.smsOutbox = { phone, text -> System.err.println("SMS to $phone: $text") }
            println("leaf stand-in server listening on ${server.url}")
            Thread.currentThread().join()
        }
    }
}

fun notFound() = HttpError(404, errorJson("not_found", "记录不存在"))

fun errorJson(error: String, reason: String) = JsonObject().apply { addProperty("error", error); addProperty("reason", reason) }

fun parseUrlEncoded(s: String): Map<String, List<String>> {
    val out = LinkedHashMap<String, MutableList<String>>()
    for (pair in s.split('&')) {
        if (pair.isEmpty()) continue
        val i = pair.indexOf('=')
        val k = URLDecoder.decode(if (i < 0) pair else pair.substring(0, i), "UTF-8")
        out.getOrPut(k) { mutableListOf() }.add(if (i < 0) "" else URLDecoder.decode(pair.substring(i + 1), "UTF-8"))
    }
    return out
}

/** multipart/form-data: text parts go to the returned map, file parts (with a filename) into [files]. */
fun parseMultipart(body: ByteArray, contentType: String, files: MutableMap<String, FilePart>): Map<String, List<String>> {
    val boundary = Regex("boundary=\"?([^\";]+)\"?").find(contentType)?.groupValues?.get(1) ?: throw HttpError(400)
    val raw = String(body, Charsets.ISO_8859_1) // one char per byte, so indexes map back to bytes
    val out = LinkedHashMap<String, MutableList<String>>()
    for (chunk in raw.split("--$boundary").drop(1)) {
        if (chunk.startsWith("--")) break
        val headEnd = chunk.indexOf("\r\n\r\n")
        if (headEnd < 0) continue
        val head = chunk.substring(0, headEnd)
        val data = chunk.substring(headEnd + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: continue
        val fileName = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
        if (fileName != null) {
            val type = Regex("(?i)content-type:\\s*(\\S+)").find(head)?.groupValues?.get(1) ?: "application/octet-stream"
            files[name] = FilePart(fileName, type, data)
        } else {
            out.getOrPut(name) { mutableListOf() }.add(String(data, Charsets.UTF_8))
        }
    }
    return out
}
