/*
 * Two Compose pieces handle app updates: a user-facing checker and an admin upload card.
 * AppUpdateChecker waits six seconds and asks AppUpdate.latest(). If that version's code is higher
 * than the installed one, it shows a dialog that downloads with a progress bar and passes the file
 * to AppUpdate.install. AdminUpdateSection reads the current build state with the admin password
 * and uploads a chosen ZIP with trimmed notes. It re-reads status every ten seconds while the
 * state string is "running", and every server JSON goes through its local apply helper.
 */
package pl.belsaro.admin

import android.content.Context
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Reads the installed version as a Long so it can be compared with the published version's code.
 */
private fun currentVersionCode(ctx: Context): Long =
    ctx.packageManager.getPackageInfo(ctx.packageName, 0).let {
        // On API 28 and newer the full longVersionCode is used; older releases only have the int
        // versionCode, which is widened here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.longVersionCode else it.versionCode.toLong()
    }

/** Checks for an update shortly after opening and offers a dialog when a newer version is available. */
@Composable
fun AppUpdateChecker() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var pending by remember { mutableStateOf<AppUpdate.Version?>(null) }
    var progress by remember { mutableStateOf<Float?>(null) }
    var err by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so the check runs once while this composable stays in composition; a null
    // result from latest() leaves the dialog hidden.
    LaunchedEffect(Unit) {
        delay(6000)
        AppUpdate.latest()?.let { v -> if (v.code > currentVersionCode(ctx)) pending = v }
    }

    // Nothing is drawn until an update is pending, and v is the non-null version the dialog
    // buttons work on.
    val v = pending ?: return
    // While progress is non-null a download is running, so dismissing, "Później" and the confirm
    // button are all inert until it ends.
    AlertDialog(
        onDismissRequest = { if (progress == null) pending = null },
        confirmButton = {
            Button(
                enabled = progress == null,
                onClick = {
                    err = null
                    progress = 0f
                    scope.launch {
                        // Any exception from the download becomes a failure. Both branches clear
                        // progress first, which re-enables the buttons, and the failure text
                        // includes the exception message.
                        runCatching { AppUpdate.download(ctx, v) { p -> progress = p } }
                            .onSuccess { file -> progress = null; AppUpdate.install(ctx, file) }
                            .onFailure { e -> progress = null; err = "Nie udało się pobrać: ${e.message}" }
                    }
                },
            ) { Text(if (progress != null) "Pobieram…" else "Aktualizuj") }
        },
        dismissButton = {
            TextButton(onClick = { pending = null }, enabled = progress == null) { Text("Później") }
        },
        title = { Text("Nowa wersja ToCyk ${v.name}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Blank release notes fall back to a generic "update available" sentence.
                Text(v.notes.ifBlank { "Dostępna jest aktualizacja aplikacji." })
                progress?.let { p -> LinearProgressIndicator(progress = { p }, modifier = Modifier.fillMaxWidth()) }
                err?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}

/** Admin panel section: upload ZIP -> GitHub builds -> publish -> notify everyone. */
@Composable
fun AdminUpdateSection(password: String) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var notes by remember { mutableStateOf("") }
    var msg by remember { mutableStateOf<String?>(null) }
    var state by remember { mutableStateOf("none") }
    var busy by remember { mutableStateOf(false) }

    // Turns a status or upload response into screen state. A missing state yields "" from
    // optString, and a blank message becomes null so no text is shown.
    fun apply(j: JSONObject) {
        state = j.optString("state")
        msg = j.optString("message").ifBlank { null }
        if (state == "none") {
            // Only for state "none" does the published block replace the message. For example,
            // versionName "1.2" with versionCode 12 shows "Opublikowana wersja: 1.2 (12)", while a
            // code of 0 or less reports that nothing has been released.
            j.optJSONObject("published")
                ?.let { msg = if (it.optInt("versionCode") > 0) "Opublikowana wersja: ${it.optString("versionName")} (${it.optInt("versionCode")})" else "Nie wydano jeszcze żadnej aktualizacji." }
        }
    }

    // Restore the latest build state.
    LaunchedEffect(Unit) {
        // A failed first status call shows its message but leaves state at "none", so no polling
        // starts.
        AppUpdate.status(password).onSuccess { apply(it) }
            .onFailure { msg = it.message }
    }
    // Poll while a build runs.
    LaunchedEffect(state) {
        // The effect restarts whenever state changes and stops looping once a response moves it
        // off "running". Failed polls are ignored and retried after the next delay.
        while (state == "running") {
            delay(10000)
            AppUpdate.status(password).onSuccess { apply(it) }
        }
    }

    // A cancelled picker gives a null uri and changes nothing.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        busy = true; msg = "Wysyłam ZIP…"
        scope.launch {
            val bytes = withContext(Dispatchers.IO) {
                // A null stream hits !! and is caught by runCatching like any other read error.
                runCatching { ctx.contentResolver.openInputStream(uri)!!.use { it.readBytes() } }
            }
            // A read failure skips the upload. An upload failure sets state to "failed" so the
            // message is drawn in the error colour.
            bytes.onFailure { msg = "Nie można odczytać pliku: ${it.message}"; busy = false }
                .onSuccess { data ->
                    AppUpdate.upload(password, data, notes.trim())
                        .onSuccess { apply(it) }
                        .onFailure { msg = "Błąd: ${it.message}"; state = "failed" }
                }
            // Reached after either outcome, so the controls unlock even when reading or uploading
            // failed.
            busy = false
        }
    }

    Card {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Nowa wersja aplikacji", style = MaterialTheme.typography.titleSmall)
            Text(
                "Wybierz ZIP z projektem. GitHub zbuduje aplikację, a wszyscy użytkownicy dostaną propozycję aktualizacji.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // Locks the notes field and the upload button during a server build or a local upload,
            // which prevents a second upload from starting.
            val blocked = state == "running" || busy
            // Notes are cut to 500 characters as they are typed.
            OutlinedTextField(
                value = notes, onValueChange = { notes = it.take(500) }, enabled = !blocked,
                label = { Text("Co nowego? (skrót wymagań i zmian)") },
                minLines = 2,
            )
            if (state == "running" || busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            msg?.let {
                Text(
                    it,
                    color = if (state == "failed") MaterialTheme.colorScheme.error
                    else MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Button(
                onClick = {
                    pick.launch(
                        arrayOf(
                            "application/zip",
                            "application/x-zip-compressed",
                            "application/octet-stream",
                        ),
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !blocked,
            ) { Icon(Icons.Default.UploadFile, null); Text(" Wybierz ZIP i opublikuj") }
        }
    }
}
