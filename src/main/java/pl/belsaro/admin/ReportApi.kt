package pl.belsaro.admin

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Klient serwera zgłoszeń i aktualizacji: każde wywołanie to POST formularza z polem `action`,
 * odpowiedź to JSON z `ok` i, przy błędzie, `error`. Sieć zawsze poza wątkiem głównym.
 */
object ReportApi {
    /** Adres serwera (ustawienie): właściwość systemowa `tocyk.server` albo adres zastępczy. */
    @Volatile var server: String = System.getProperty("tocyk.server") ?: "https://reports.example/api"

    class Report(
        val id: String,
        val date: String,
        val name: String,
        val model: String,
        val phone: String,
        val message: String,
    )

    suspend fun send(name: String, model: String, phone: String, message: String): Result<Unit> =
        call(mapOf("action" to "send", "name" to name, "model" to model, "phone" to phone, "message" to message))
            .map { }

    suspend fun list(password: String): Result<List<Report>> =
        call(mapOf("action" to "list", "password" to password)).map { j ->
            j.getJSONArray("reports").objects().map {
                Report(it.getString("id"), it.optString("date"), it.optString("name"), it.optString("model"),
                    it.optString("phone"), it.optString("message"))
            }
        }

    suspend fun scooters(password: String): Result<List<ScooterReport>> =
        call(mapOf("action" to "scooters", "password" to password)).map { j ->
            j.getJSONArray("scooters").objects().map {
                ScooterReport(it.getString("id"), it.optString("date"), it.optString("name"),
                    it.optString("address"), it.optString("message"))
            }
        }

    suspend fun delete(password: String, id: String): Result<Unit> =
        call(mapOf("action" to "delete", "password" to password, "id" to id)).map { }

    suspend fun sendScooter(fields: Map<String, String>): Result<Unit> = call(fields).map { }

    /** Wysyła formularz i czyta odpowiedź JSON; błąd serwera lub sieci daje niepowodzenie. */
    internal suspend fun call(fields: Map<String, String>): Result<JSONObject> = withContext(Dispatchers.IO) {
        runCatching {
            val c = URL(server).openConnection() as HttpURLConnection
            try {
                c.requestMethod = "POST"
                c.doOutput = true
                c.connectTimeout = 10_000
                c.readTimeout = 30_000
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
                c.outputStream.use { it.write(form(fields).toByteArray()) }
                val body = (if (c.responseCode < 400) c.inputStream else c.errorStream)
                    ?.use { it.readBytes().decodeToString() }.orEmpty()
                val j = runCatching { JSONObject(body) }.getOrNull()
                    ?: throw IOException("serwer odpowiedział kodem ${c.responseCode}")
                if (!j.optBoolean("ok")) throw IOException(j.optString("error").ifBlank { "błąd serwera" })
                j
            } finally {
                c.disconnect()
            }
        }
    }

    internal fun form(fields: Map<String, String>) =
        fields.entries.joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") }

    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
}
