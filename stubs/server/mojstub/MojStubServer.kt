// Stand-in for the Moj app's backend server, which is not part of this project.
// A small in-memory server for tests and local runs: it serves every call the app makes,
// keeps its state per session and computes every answer from what it was sent and what it holds.
package mojstub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/** One request as a handler sees it. `s` is the caller's session, made on first use. */
class Call(val server: MojStubServer, val ex: HttpExchange, val body: JSONObject, val query: Map<String, String>) {
    val header: String? = ex.requestHeaders.getFirst("X-Session-ID")?.trim()?.takeIf { it.isNotEmpty() }
    val s: Session by lazy { server.sessionFor(header ?: query["client_id"]?.takeIf { it.isNotBlank() }) }
    fun str(k: String) = body.str(k)
    fun q(k: String) = query[k].orEmpty().trim()
}

/** A chat answer: the events are computed under the lock and written out after it. */
class Events(val list: List<JSONObject>)

class Notice(val id: Int, val title: String, val message: String, val url: String, val type: String, val to: String?) {
    val createdAt = now()
}

class Gift(val code: String, val owner: String, val amount: Int, val expiresAt: Long)

class Payment(val id: Int, val authority: String, val sid: String, val sku: String, val drops: Int, val toman: Int) {
    var paid = false
    var credited = false
    var refId = ""
}

class MojStubServer(private val port: Int = 0) {
    private var http: HttpServer? = null
    private var pool: ExecutorService? = null
    val baseUrl: String get() = "http://127.0.0.1:${http?.address?.port ?: port}"

    internal val lock = Any()
    internal val sessions = LinkedHashMap<String, Session>()
    internal val media = ConcurrentHashMap<String, Pair<String, ByteArray>>()
    internal val routes = HashMap<String, Call.() -> Any>()
    internal val notices = ArrayList<Notice>()
    internal val gifts = LinkedHashMap<String, Gift>()
    internal val payments = LinkedHashMap<Int, Payment>()
    internal val paidTokens = HashMap<String, Boolean>() // token → already credited
    internal val otps = HashMap<String, Pair<String, Long>>() // mobile → code, expiry millis
    private var counter = 0
    internal fun nextId() = ++counter

    // Settings a test may change.
    var homeTabs = "home,chat,me,inbox"
    var hiddenModules = ""
    var latestVersionCode = 1
    var latestVersionName = "1.0.0"
    var isMandatory = false
    var changelog = "بهبودهای کوچک"

    init {
        putMedia("guide_avatar.png", "image/png", Media.png("guide"))
        companionRoutes(); walletRoutes(); accountRoutes(); deviceRoutes()
    }

    fun start(): MojStubServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        pool = Executors.newCachedThreadPool().also { server.executor = it }
        server.createContext("/") { handle(it) }
        server.start()
        http = server
        return this
    }

    fun stop() {
        http?.stop(0)
        pool?.shutdownNow()
    }

    // ── Test hooks (the app never calls these) ───────────────

    fun session(id: String): Session? = synchronized(lock) { sessions[id] }

    /** Marks a Zarinpal payment paid, by payment_id or authority; the next status check credits it once. */
    fun markPaymentPaid(paymentId: String) = synchronized(lock) {
        payments.values.firstOrNull { it.id.toString() == paymentId || it.authority == paymentId }?.paid = true
    }

    /** Makes /api/billing/verify credit this purchase token, once. */
    fun markPurchaseTokenPaid(token: String) = synchronized(lock) { paidTokens.putIfAbsent(token, false); Unit }

    /** A broadcast every session sees in /api/notifications. */
    fun addNotification(title: String, message: String, url: String = "") =
        synchronized(lock) { notices += Notice(nextId(), title, message, url, "broadcast", null) }

    /** Queues a companion message that the next rhythm event delivers. */
    fun queueProactive(sessionId: String, text: String) = synchronized(lock) { sessionFor(sessionId).proactive += text }

    // ── Plumbing ─────────────────────────────────────────────

    internal fun sessionFor(id: String?): Session {
        val key = id ?: UUID.randomUUID().toString()
        val s = sessions.getOrPut(key) { newSession(key) }
        s.burn()
        return s
    }

    internal fun newSession(id: String = UUID.randomUUID().toString()): Session {
        var uid: String
        do uid = (10000000..99999999).random().toString() while (sessions.values.any { it.userId == uid })
        return Session(id, uid, code(16)).also {
            sessions[id] = it
            it.chapter("birth", "تولد", "${it.companionName} در دریای موج پدید آمد.")
        }
    }

    /** Stores bytes under /media/<name> and returns that path (the app prefixes BASE_URL). */
    internal fun putMedia(name: String, type: String, bytes: ByteArray): String {
        media["/media/$name"] = type to bytes
        return "/media/$name"
    }

    internal fun get(path: String, h: Call.() -> Any) { routes["GET $path"] = h }
    internal fun post(path: String, h: Call.() -> Any) { routes["POST $path"] = h }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            media[path]?.let { (type, bytes) -> return send(ex, 200, type, bytes) }
            if (path.startsWith("/pay/zarinpal/")) {
                val page = synchronized(lock) { gatewayPage(path.substringAfterLast('/')) }
                return send(ex, 200, "text/html; charset=utf-8", page.toByteArray())
            }
            val route = routes["${ex.requestMethod} $path"] ?: fail(404, "مسیر پیدا نشد")
            val raw = ex.requestBody.use { it.readBytes() }.toString(Charsets.UTF_8)
            val body = if (raw.isBlank()) JSONObject() else runCatching { JSONObject(raw) }.getOrElse { fail(400, "JSON نامعتبر") }
            val call = Call(this, ex, body, parseQuery(ex.requestURI.rawQuery))
            when (val out = synchronized(lock) { route(call) }) {
                is Events -> stream(ex, out.list)
                else -> send(ex, 200, "application/json; charset=utf-8", out.toString().toByteArray())
            }
        } catch (f: Fail) {
            send(ex, f.status, "application/json; charset=utf-8", f.body.toString().toByteArray())
        } catch (e: Exception) {
            send(ex, 500, "application/json; charset=utf-8", obj("detail" to e.toString()).toString().toByteArray())
        }
    }

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun stream(ex: HttpExchange, events: List<JSONObject>) {
        ex.responseHeaders.set("Content-Type", "text/event-stream; charset=utf-8")
        ex.responseHeaders.set("Cache-Control", "no-cache")
        ex.sendResponseHeaders(200, 0)
        ex.responseBody.use { out ->
            for (e in events) {
                out.write("data: $e\n\n".toByteArray())
                out.flush()
                Thread.sleep(10)
            }
        }
    }

    private fun parseQuery(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { p -> p.substringBefore('=').let { URLDecoder.decode(it, "UTF-8") } to URLDecoder.decode(p.substringAfter('=', ""), "UTF-8") }
}
