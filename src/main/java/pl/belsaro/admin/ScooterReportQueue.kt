/*
 * Stores report field maps as JSON files in app storage and sends them in the background, deleting
 * each file only after a successful send. One mutex keeps writing and flushing from overlapping;
 * flush on its own retries the files still pending.
 */
package pl.belsaro.admin

import android.content.Context
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

object ScooterReportQueue {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutex = Mutex()

    fun enqueue(ctx: Context, fields: Map<String, String>) {
        scope.launch {
            mutex.withLock {
                val dir = File(ctx.filesDir, "pending_scooter_reports").apply { mkdirs() }
                val id = fields["id"]
                if (id != null) {
                    // Written under a temporary name first, then renamed into place.
                    val tmp = File(dir, "$id.tmp")
                    tmp.writeText(JSONObject(fields).toString())
                    // If renaming fails, the temporary file is deleted and the report is dropped.
                    if (!tmp.renameTo(File(dir, "$id.json"))) tmp.delete()
                }
            }
            // Called outside the lock, because Mutex is not reentrant and flushPending takes the
            // same lock.
            flushPending(ctx)
        }
    }

    fun flush(ctx: Context) {
        scope.launch { flushPending(ctx) }
    }

    private suspend fun flushPending(ctx: Context) = mutex.withLock {
        // Null from a missing directory becomes an empty list; .tmp files are left out.
        val files = File(ctx.filesDir, "pending_scooter_reports")
            .listFiles()
            ?.filter { it.extension == "json" }
            .orEmpty()
        for (file in files) {
            // Unreadable files are skipped; the first failed send stops the flush.
            val fields = runCatching {
                val json = JSONObject(file.readText())
                buildMap { for (key in json.keys()) put(key, json.getString(key)) }
            }.getOrNull() ?: continue
            // Success deletes the file; failure keeps it and the remaining files for a later
            // flush.
            ReportApi.sendScooter(fields).fold(
                onSuccess = { file.delete() },
                onFailure = { return@withLock },
            )
        }
    }
}
