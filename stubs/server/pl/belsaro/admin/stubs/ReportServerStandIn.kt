// Stand-in for the report and update server, which can't be had here: a small working server on the
// loopback address. It stores contact messages and scooter reports, lists and deletes them only for
// the admin password it was started with, and publishes app versions: an uploaded ZIP goes to a
// build, and the build service behind the real server (which commands other machines) is a plain
// stand-in here, a build that runs for a while and then publishes the ZIP as the next version's file.
package pl.belsaro.admin.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipInputStream
import org.json.JSONArray
import org.json.JSONObject

class ReportServerStandIn(
    private val password: String,
    port: Int = 0,
    /** How long the stand-in build runs before it publishes. */
    private val buildMs: Long = 1_000,
) : AutoCloseable {
    class Version(val code: Long, val name: String, val notes: String, val file: ByteArray?)

    val messages = CopyOnWriteArrayList<Map<String, String>>()
    val scooterReports = CopyOnWriteArrayList<Map<String, String>>()

    /** The app's own release is what is published at the start. */
    @Volatile var published = Version(8, "1.9", "", null)
        private set
    @Volatile private var state = "none"
    @Volatile private var message = ""
    private val ids = AtomicInteger()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}/api"

    init {
        server.createContext("/api") { ex -> ex.use { handle(it) } }
        server.start()
    }

    override fun close() = server.stop(0)

    /** Publishes [file] as the next version (what a finished build does). */
    fun publish(notes: String, file: ByteArray): Version {
        val code = published.code + 1
        published = Version(code, "1.${code + 1}", notes, file)
        return published
    }

    private fun handle(ex: HttpExchange) {
        val query = ex.requestURI.rawQuery.orEmpty()
        val body = if (ex.requestMethod == "POST") ex.requestBody.readBytes().decodeToString() else ""
        val f = form(if (body.isNotEmpty()) body else query)
        val now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
        val admin = f["password"] == password
        when (f["action"]) {
            "send" -> {
                if (f["message"].orEmpty().trim().length < 5) return reply(ex, 400, fail("Za krótka wiadomość"))
                messages += f + mapOf("id" to "m${ids.incrementAndGet()}", "date" to now)
                reply(ex, 200, ok())
            }
            "scooter_send" -> {
                if (scooterReports.none { it["id"] == f["id"] }) scooterReports += f + ("date" to now)
                reply(ex, 200, ok())
            }
            "list", "scooters", "delete", "status", "upload" -> if (!admin) reply(ex, 403, fail("Złe hasło")) else adminCall(ex, f)
            "latest" -> reply(ex, 200, ok().put("versionCode", published.code).put("versionName", published.name).put("notes", published.notes))
            "download" -> {
                val v = published.takeIf { it.code.toString() == f["code"] && it.file != null }
                    ?: return reply(ex, 404, fail("Brak pliku tej wersji"))
                ex.sendResponseHeaders(200, v.file!!.size.toLong())
                ex.responseBody.write(v.file)
            }
            else -> reply(ex, 400, fail("Nieznana akcja"))
        }
    }

    private fun adminCall(ex: HttpExchange, f: Map<String, String>) {
        when (f["action"]) {
            "list" -> reply(ex, 200, ok().put("reports", JSONArray(messages.map { JSONObject(it) })))
            "scooters" -> reply(ex, 200, ok().put("scooters", JSONArray(scooterReports.map { JSONObject(it) })))
            "delete" -> {
                val gone = messages.removeIf { it["id"] == f["id"] }
                reply(ex, if (gone) 200 else 404, if (gone) ok() else fail("Nie ma takiego zgłoszenia"))
            }
            "status" -> reply(ex, 200, status())
            "upload" -> {
                if (state == "running") return reply(ex, 409, fail("Budowanie już trwa"))
                val zip = runCatching { Base64.getDecoder().decode(f["zip"].orEmpty()) }.getOrDefault(ByteArray(0))
                state = "running"; message = "Buduję aplikację…"
                Thread { build(zip, f["notes"].orEmpty()) }.apply { isDaemon = true }.start()
                reply(ex, 200, status())
            }
        }
    }

    /** The stand-in build: a valid ZIP becomes the next published version after [buildMs]. */
    private fun build(zip: ByteArray, notes: String) {
        Thread.sleep(buildMs)
        val entries = runCatching { ZipInputStream(ByteArrayInputStream(zip)).use { z -> generateSequence { z.nextEntry }.count() } }
            .getOrDefault(0)
        if (entries == 0) {
            state = "failed"; message = "Budowanie nie powiodło się: to nie jest projekt w pliku ZIP"
            return
        }
        val v = publish(notes, zip)
        state = "none"; message = "Wydano wersję ${v.name}"
    }

    private fun status() = ok().put("state", state).put("message", message)
        .put("published", JSONObject().put("versionCode", published.code).put("versionName", published.name))

    private fun ok() = JSONObject().put("ok", true)
    private fun fail(error: String) = JSONObject().put("ok", false).put("error", error)

    private fun form(s: String): Map<String, String> = s.split('&').filter { '=' in it }.associate {
        val (k, v) = it.split('=', limit = 2)
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
    }

    private fun reply(ex: HttpExchange, code: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}
