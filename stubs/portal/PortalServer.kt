// Stand-in for the finpro portal server, written from the app's callers (not the real server):
// the HTTP side on 127.0.0.1 (POST api/Mobile/<Name>, GET Report/DownloadReport as a small PDF) and main.
package portal

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

class PortalServer private constructor(private val server: HttpServer, private val portal: Portal) {
    private val endpoints = portal.endpoints()
    val port: Int get() = server.address.port

    fun stop() = server.stop(0)

    /** Drops every issued token: the next call answers as expired. */
    fun forgetTokens() = portal.tokens.clear()

    private fun api(ex: HttpExchange) {
        val name = ex.requestURI.path.removePrefix("/api/Mobile/").trim('/')
        val endpoint = endpoints[name] ?: return send(ex, 404, "text/plain", "Unknown call $name")
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = if (text.isBlank()) JsonObject() else JsonParser.parseString(text)
        val user = portal.user(ex.requestHeaders.getFirst("Authorization"))
        val answer = if (endpoint.open || user != null) endpoint.run(user, body) else portal.expired(endpoint.shape)
        send(ex, 200, "application/json; charset=utf-8", answer.toString())
    }

    /** ?downloadPdf=1&cmbInitial=C1&txtFromDate=..&url=Report/<download url>&token=..: the report as a one-page PDF. */
    private fun download(ex: HttpExchange) {
        val query = (ex.requestURI.rawQuery ?: "").split('&').filter { it.contains('=') }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val user = portal.user(query["token"]) ?: return send(ex, 401, "text/plain", "Token expired: log in again.")
        val url = query.v("url")
        // cmbInitial -> initial, txtFromDate -> from, txtAsOnDate -> ason, User -> user, cmbParty -> party ...
        val p = query.mapKeys { it.key.lowercase().removePrefix("cmb").removePrefix("txt").removeSuffix("date") }
        val (title, rows) = when (url.substringBefore('/')) {
            "Order" -> "Orders" to portal.orderTable(user, p)
            "Payment" -> "Collection List" to portal.paymentList(user, p)
            else -> {
                val key = portal.seed.reports.entries.find { it.value.url == url.substringAfter('/') }?.key
                    ?: return send(ex, 404, "text/plain", "Unknown report $url")
                portal.seed.reports.getValue(key).caption to portal.runReport(user, reportKeys.entries.first { it.value == key }.key, p)
            }
        }
        val period = if (p.v("ason") != "") "As on ${p.v("ason")}" else "From ${p.v("from")} to ${p.v("to")}"
        val lines = listOf(title, "${portal.company(p.v("initial"))?.name ?: ""}  $period", "") + rows.map { row ->
            (1..14).map { row.asJsonObject["data$it"].asString.replace(Regex("^[LR]\\|"), "") }.filter { it != "" }.joinToString("  |  ")
        }
        send(ex, 200, "application/pdf", pdf(lines))
    }

    private fun send(ex: HttpExchange, code: Int, type: String, text: String) = send(ex, code, type, text.toByteArray(Charsets.UTF_8))

    private fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    private fun guarded(handler: (HttpExchange) -> Unit) = HttpHandler { ex ->
        try {
            handler(ex)
        } catch (e: Exception) {
            send(ex, 500, "text/plain", "Stand-in error: $e")
        }
    }

    companion object {
        /** 0 = any free port; binds 127.0.0.1 only; state starts afresh from the seed. */
        fun start(port: Int): PortalServer {
            val stream = PortalServer::class.java.getResourceAsStream("/portal/seed.json")
                ?: error("/portal/seed.json is not on the class path")
            val seed = InputStreamReader(stream, Charsets.UTF_8).use { Gson().fromJson(it, Seed::class.java) }
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            val portal = PortalServer(server, Portal(seed))
            server.createContext("/api/Mobile/", portal.guarded(portal::api))
            server.createContext("/Report/DownloadReport", portal.guarded(portal::download))
            server.start()
            return portal
        }
    }
}

private fun Portal.orderTable(u: User, p: Map<String, String>): JsonArray {
    val list = orderList(u, p)
    return table(listOf("L|Order No", "L|Party", "R|Amount", "L|Date", "L|Status", "L|User", "R|Items", "L|Remarks"),
        list.map { listOf(it.no, it.party, money(it.amount()), show(it.day), it.status, it.user, "${it.lines.size}", it.remarks) },
        listOf("", "Total", money(list.sumOf { it.amount() })))
}

/** A one-page PDF (Helvetica, one text line per entry) with a correct cross-reference table. */
private fun pdf(lines: List<String>): ByteArray {
    val shown = if (lines.size > 64) lines.take(63) + "... ${lines.size - 63} more lines" else lines
    val text = shown.joinToString(" T* ") { line ->
        "(" + line.take(110).map { if (it.code in 32..126) it else '?' }.joinToString("")
            .replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ") Tj"
    }
    val content = "BT /F1 9 Tf 12 TL 36 800 Td $text ET"
    val objects = listOf("<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
        "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
        "<< /Length ${content.length} >>\nstream\n$content\nendstream")
    val out = StringBuilder("%PDF-1.4\n")
    val offsets = objects.mapIndexed { i, o -> out.length.also { out.append("${i + 1} 0 obj\n$o\nendobj\n") } }
    val xref = out.length
    out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
    offsets.forEach { out.append(String.format("%010d 00000 n \n", it)) }
    out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
    return out.toString().toByteArray(Charsets.US_ASCII)
}

fun main(args: Array<String>) {
    val server = PortalServer.start(args.firstOrNull()?.toIntOrNull() ?: 8088)
    println("Portal stand-in serving http://127.0.0.1:${server.port}/ (api/Mobile/<Name>, Report/DownloadReport)")
}
