/*
 * Shows an admin dialog that loads a list of reports from ReportApi using the typed password and,
 * only if that succeeds, a list of scooters. All state is held in remembered Compose state
 * holders. These holders are passed to AdminPanelDialogContent, so what it shows stays in step
 * with each load. The confirm button calls load for both the first login and later refreshes, and
 * its label changes once items is non-null.
 */
package pl.belsaro.admin

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch

/**
 * Okno admina: po podaniu hasła pobiera listę zgłoszeń, a potem listę skuterów.
 */
@Composable
fun AdminPanelDialog(
    content: @Composable () -> Unit = {},
    onClose: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val pass = remember { mutableStateOf("") }
    val items = remember { mutableStateOf<List<ReportApi.Report>?>(null) }
    var loading by remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }

    val selectedIdx = remember { mutableStateOf(0) }
    val scooters = remember { mutableStateOf<List<ScooterReport>>(emptyList()) }
    val expanded = remember { mutableStateOf("") }
    var info by remember { mutableStateOf<String?>(null) }

    // A blank password sets an error and returns before any request. Otherwise loading is set and
    // the old error is cleared. The request runs in the composition's scope, which is cancelled
    // when the dialog leaves composition.
    fun load() {
        if (pass.value.isBlank()) { err.value = "Wpisz hasło."; return }
        loading = true; err.value = null
        scope.launch {
            val r = ReportApi.list(pass.value)
            loading = false
            // Skutery pobierane są dopiero po udanym pobraniu zgłoszeń.
            r.onSuccess {
                items.value = it
                // If the scooter request fails, its raw message is stored with no fallback text,
                // so err can end up null.
                ReportApi.scooters(pass.value).onSuccess { scooters.value = it }
                    .onFailure { err.value = it.message }
            }
                .onFailure { err.value = it.message ?: "Błąd połączenia" }
        }
    }

    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("AdminItem Panel") },
        text = {
            Column {
                // Passes the state holders themselves rather than their values, then calls the
                // returned composable at once.
                AdminPanelDialogContent(items, pass, err, ctx, content, scope, selectedIdx, scooters, expanded)()
                info?.let { Text(it) }
            }
        },
        confirmButton = {
            if (items.value == null) {
                // A null items value means no successful load yet. The button is disabled while
                // the report list request is running.
                Button(onClick = ::load, enabled = !loading) {
                    Text(if (loading) "Ładowanie…" else "Zaloguj")
                }
            } else {
                TextButton(onClick = ::load, enabled = !loading) {
                    Text(if (loading) "Ładowanie…" else "Odśwież")
                }
            }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("Zamknij") } },
    )
}
