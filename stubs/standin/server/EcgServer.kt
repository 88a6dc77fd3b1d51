// Stand-in for the app's backend server (the /YLAPI/Api/... endpoints, report and file downloads, the
// live-ECG WebSocket): a small working server on 127.0.0.1 (okhttp mockwebserver) that keeps real state
// in memory and answers in the envelope the app parses: {"code":200,"desc":...,"data":...,"datas":[...],"outputPage":{...}}.
package standin.server

import com.google.gson.GsonBuilder
import java.net.InetAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.logging.Level
import java.util.logging.Logger
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import okio.ByteString

/** An answer with a non-200 code and its message. */
class ApiError(val code: Int, message: String) : Exception(message)

class Reply(val data: Any? = null, val datas: List<Any?> = emptyList(), val page: Map<String, Int>? = null, val desc: String = "操作成功")

class Upload(val name: String, val fileName: String, val bytes: ByteArray)

/** One API request: its form / multipart / query params and files. */
class Req(val server: EcgServer, val path: String, val p: Map<String, String>, val files: List<Upload>) {
    val state get() = server.state
    val content get() = server.content

    operator fun get(key: String) = p[key].orEmpty()

    /** The account of the request's token. */
    val user: Account
        get() = state.tokens[this["token"]]?.let { state.accounts[it] } ?: throw ApiError(1305, "登录已失效，请重新登录")

    /** The customer the request is about ([key] param): the user, or a customer of the user's pharmacy. */
    fun target(key: String = "customer_id"): Account {
        val u = user
        val id = this[key]
        if (id.isEmpty() || id == u.customer_id) return u
        if (u.roleType == "1" && u.customers.containsKey(id)) return state.accounts[id] ?: u
        throw ApiError(1310, "无权查看该用户")
    }

    fun page(list: List<Any?>, data: Any? = null, pageKey: String = "currentPage", size: Int = this["showCount"].toIntOrNull() ?: 10): Reply {
        val cur = maxOf(1, this[pageKey].toIntOrNull() ?: 1)
        val from = minOf(list.size, (cur - 1) * size)
        return Reply(data, list.subList(from, minOf(list.size, from + size)), pageOf(cur, from, size, list.size))
    }
}

internal fun pageOf(cur: Int, from: Int, size: Int, total: Int) = mapOf(
    "currentPage" to cur, "currentResult" to from, "showCount" to size,
    "totalPage" to maxOf(1, (total + size - 1) / maxOf(1, size)), "totalResult" to total
)

class EcgServer private constructor() {
    val content = Content.load()
    val state = State().also { it.clear(content) }
    var port = 0
        private set
    val address get() = "127.0.0.1:$port"
    val baseUrl get() = "http://$address"
    /** The last SMS code issued for each phone. */
    val smsCodes get() = state.smsCodes
    private val routes = HashMap<String, Req.() -> Reply>()
    private val gson = GsonBuilder().disableHtmlEscaping().create()

    init {
        contentRoutes()
        accountRoutes()
        deviceRoutes()
        consultRoutes()
        shopRoutes()
    }

    internal fun post(path: String, handler: Req.() -> Reply) {
        routes["/YLAPI/Api/$path"] = handler
    }

    /** Clears all state (accounts, tokens, codes, files, reports, ...) and re-seeds the known recorders. */
    fun reset() = synchronized(state) { state.clear(content) }

    private val socket = object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            synchronized(state) { state.socketTexts += text }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            synchronized(state) { state.socketBytes += bytes.toByteArray() }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }
    }

    private fun open() {
        quiet.level = Level.WARNING
        val web = MockWebServer()
        web.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        })
        web.start(InetAddress.getByName("127.0.0.1"), 0)
        port = web.port
        System.setProperty("ecg.server", address)
    }

    private fun answer(r: RecordedRequest): MockResponse {
        val url = r.requestUrl
        val path = url.encodedPath()
        if (path == "/websocket") return MockResponse().withWebSocketUpgrade(socket)
        if (r.method == "GET" && !path.startsWith("/YLAPI/")) return synchronized(state) { download(path) }
        val p = LinkedHashMap<String, String>()
        val files = mutableListOf<Upload>()
        url.queryParameterNames().forEach { p[it] = url.queryParameter(it).orEmpty() }
        val body = r.body.readByteArray()
        val type = r.getHeader("Content-Type").orEmpty()
        if (type.startsWith("multipart/")) {
            multipart(body, type.substringAfter("boundary=").trim('"'), p, files)
        } else {
            String(body, Charsets.UTF_8).split('&').filter { it.isNotEmpty() }.forEach {
                p[URLDecoder.decode(it.substringBefore('='), "UTF-8")] = URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
        }
        return synchronized(state) {
            state.calls += path
            try {
                val reply = routes[path]?.invoke(Req(this, path, p, files)) ?: throw ApiError(404, "未知接口：$path")
                envelope(200, reply.desc, reply)
            } catch (e: ApiError) {
                envelope(e.code, e.message.orEmpty(), Reply())
            }
        }
    }

    private fun envelope(code: Int, desc: String, r: Reply): MockResponse {
        val body = linkedMapOf("code" to code, "desc" to desc, "data" to r.data, "datas" to r.datas,
            "outputPage" to (r.page ?: pageOf(1, 0, r.datas.size, r.datas.size)))
        return MockResponse().setHeader("Content-Type", "application/json;charset=UTF-8").setBody(gson.toJson(body))
    }

    private fun multipart(body: ByteArray, boundary: String, p: MutableMap<String, String>, files: MutableList<Upload>) {
        val sep = "--$boundary".toByteArray()
        var at = find(body, sep, 0)
        while (at >= 0) {
            val start = at + sep.size + 2
            val next = find(body, sep, start)
            if (next < 0) break
            val part = body.copyOfRange(start, next - 2)
            val split = find(part, "\r\n\r\n".toByteArray(), 0)
            val head = String(part, 0, split, Charsets.UTF_8)
            val name = Regex("[; ]name=\"([^\"]*)\"").find(head)?.groupValues?.get(1).orEmpty()
            val fileName = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
            val bytes = part.copyOfRange(split + 4, part.size)
            if (fileName == null) p[name] = String(bytes, Charsets.UTF_8) else files += Upload(name, fileName, bytes)
            at = next
        }
    }

    private fun find(a: ByteArray, b: ByteArray, from: Int): Int {
        for (i in from..a.size - b.size) if ((b.indices).all { a[i + it] == b[it] }) return i
        return -1
    }

    /** GET of an uploaded file, a report PDF, a page from content.json or a content image. */
    private fun download(path: String): MockResponse {
        val report = Regex("/upload/report/(\\d+)-(auto|wave|doctor)\\.pdf").matchEntire(path)
        val bytes = state.uploads[path.replace("/imageSource/", "/data/uploadFileTemp/")]
            ?: report?.let { m -> state.records.firstOrNull { it.id == m.groupValues[1] }?.let { pdf("ECG report ${it.id} (${m.groupValues[2]})") } }
            ?: content.file(path)?.toByteArray()
            ?: PNG.takeIf { path.startsWith("/upload/content/") }
            ?: return MockResponse().setResponseCode(404)
        val type = when (path.substringAfterLast('.')) {
            "pdf" -> "application/pdf"
            "html" -> "text/html;charset=UTF-8"
            "png" -> "image/png"
            "jpg" -> "image/jpeg"
            else -> "application/octet-stream"
        }
        return MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(bytes))
    }

    // For tests: what the other side of the server (doctors, the payment provider, the recorder's Wi-Fi upload) does.

    /** An account made as registering makes it. */
    fun register(phone: String, password: String = "123456", name: String = ""): Account = synchronized(state) {
        state.newAccount(phone, password).also { it.info.name = name }
    }

    /** The payment provider reports [orderId] paid: the order's goods are credited. */
    fun pay(orderId: String) = synchronized(state) {
        val o = state.orders[orderId] ?: error("no order $orderId")
        if (o.orderStatus != "1") {
            o.orderStatus = "1"
            credit(state.accounts.getValue(o.customerId), content.goods(o.goodsId)!!, orderId)
        }
    }

    /** A doctor finishes the report asked for [recordId]. */
    fun finishReport(recordId: String, advice: String = "窦性心律，心电图未见明显异常") = synchronized(state) {
        val r = state.records.first { it.id == recordId }
        r.recordStatus = 6
        r.reportFilePath = "/upload/report/${r.id}-doctor.pdf"
        r.autoreport_path_doctor = r.reportFilePath
        r.healthyAdvice = advice
        r.analyzeDiagnosis = advice
        r.conclusion_template = advice
        r.updateTime = now()
        state.notify(r.customer_id, if (r.static) 40 else 4, "您的${if (r.static) "静态" else "动态"}心电医生分析报告已出具", r.id)
    }

    /** The doctor (or expert) answers in the inquiry or consultation with [id]. */
    fun reply(id: String, content: String) = synchronized(state) {
        val msgs = state.experts.firstOrNull { it.id == id }?.msgs ?: state.inquiries.firstOrNull { it.id == id }?.msgs
            ?: state.consults.first { it.id == id }.msgs
        msgs += Msg("2", content)
    }

    /** The doctor closes the inquiry [id]. */
    fun endInquiry(id: String) = synchronized(state) { state.inquiries.first { it.id == id }.isDialogValid = "2" }

    /** The recorder's Wi-Fi upload of [devfilename] reaches the server. */
    fun completeUpload(address: String, devfilename: String) = synchronized(state) {
        complete(state.files.last { it.MAC == mac(address) && it.devfilename == devfilename })
    }

    companion object {
        /** Held so that its level stays set. */
        private val quiet = Logger.getLogger("okhttp3.mockwebserver.MockWebServer")

        @Volatile
        private var running: EcgServer? = null

        /** Starts the server once (per class loader) and sets the system property ecg.server to 127.0.0.1:port. */
        @JvmStatic
        @Synchronized
        fun start(): EcgServer = running ?: EcgServer().also { it.open(); running = it }

        @JvmStatic
        fun main(args: Array<String>) {
            println("ECG server stand-in on ${start().baseUrl}")
            Thread.currentThread().join()
        }
    }
}

private val PNG: ByteArray = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==")

/** A one-page PDF with one line of (ASCII) text. */
internal fun pdf(text: String): ByteArray {
    val stream = "BT /F1 18 Tf 72 720 Td (${text.replace(Regex("[()\\\\]"), "")}) Tj ET"
    val objects = listOf(
        "<< /Type /Catalog /Pages 2 0 R >>",
        "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
        "<< /Length ${stream.length} >>\nstream\n$stream\nendstream",
        "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"
    )
    val sb = StringBuilder("%PDF-1.4\n")
    val offsets = objects.mapIndexed { i, o -> sb.length.also { sb.append("${i + 1} 0 obj\n$o\nendobj\n") } }
    val xref = sb.length
    sb.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
    offsets.forEach { sb.append(String.format("%010d 00000 n \n", it)) }
    sb.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
    return sb.toString().toByteArray(Charsets.ISO_8859_1)
}
