/*
 * Draws a row of two round icon buttons: one opens a dialog listing supported scooter models, the
 * other opens a contact form that submits a bug report. The row and the dialogs share only two
 * boolean flags kept in ScooterTopActions. Each button sets its flag, the flag adds its dialog to
 * the composition, and the dialog's onClose clears the flag again. The models dialog splits
 * ScooterModel.supported into two groups by isXiaomi. The contact dialog checks the message, sends
 * it through ReportApi.send in a coroutine, and then either closes with a toast or shows the
 * failure under the message field.
 */
package pl.belsaro.admin

import android.os.Build
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

internal const val CONTACT_EMAIL = "contact@mail.example"

/**
 * Pasek akcji: „Obsługiwane modele” (popup) oraz „Kontakt” (zgłoszenie).
 */
@Composable
internal fun ScooterTopActions() {
    // Both flags start false, so no dialog shows when the row first appears, and they survive
    // recomposition only while this composable stays in composition.
    var showSupported by remember { mutableStateOf(false) }
    var contactOpen by remember { mutableStateOf(false) }

    Row(verticalAlignment = Alignment.CenterVertically) {
        // Klik otwiera listę obsługiwanych modeli
        Surface(
            onClick = { showSupported = true },
            shape = CircleShape,
            color = MaterialTheme.colorScheme.surfaceVariant,
            modifier = Modifier.size(36.dp),
        ) {
            // The 6 dp padding on each side around a 24 dp icon adds up to the 36 dp size of the
            // Surface (6 + 24 + 6), so the icon fills the circle exactly.
            Icon(
                Icons.Outlined.Info,
                contentDescription = "Obsługiwane modele",
                modifier = Modifier
                    .padding(6.dp)
                    .size(24.dp),
            )
        }
        Spacer(Modifier.width(8.dp))
        // Klik otwiera dialog kontaktu, który wysyła zgłoszenie do serwera
        Surface(
            onClick = { contactOpen = true },
            shape = CircleShape,
            color = MaterialTheme.colorScheme.surfaceVariant,
            modifier = Modifier.size(36.dp),
        ) {
            Icon(
                Icons.Outlined.Email,
                contentDescription = "Kontakt",
                modifier = Modifier
                    .padding(6.dp)
                    .size(24.dp),
            )
        }
        Spacer(Modifier.width(8.dp))
    }

    // A dialog exists only while its flag is true, and ContactDialog keeps its fields in its own
    // remember calls, so closing and reopening the form starts it with empty fields.
    if (showSupported) {
        SupportedModelsDialog(onClose = { showSupported = false })
    }
    if (contactOpen) {
        ContactDialog(onClose = { contactOpen = false })
    }
}

@Composable
private fun SupportedModelsDialog(onClose: () -> Unit) {
    // The filter and filterNot calls split the same list into two disjoint groups that together
    // hold every model once, each in its original order; any model whose isXiaomi is false lands
    // in the first group.
    val ninebot = ScooterModel.supported.filterNot { it.isXiaomi }
    val xiaomi = ScooterModel.supported.filter { it.isXiaomi }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(onClose) { Text("Zamknij") }
        },
        title = { Text("Obsługiwane modele") },
        text = {
            LazyColumn(modifier = Modifier.heightIn(max = 420.dp)) {
                // The intro text and its spacer form a single lazy item, so they scroll away
                // together ahead of the first model row.
                item {
                    Text(
                        "Ten sam nowoczesny protokół NB (Segway / Ninebot / Librus i pokrewne). Marka zależy bardziej od kraju, w którym składano — stary Segway też ma NB.",
                        fontSize = 12.sp,
                    )
                    Spacer(Modifier.size(8.dp))
                }
                items(ninebot) { model ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("• ${model.label}")
                        // The flame marks models flagged `modesConfirmed`. Xiaomi rows never show it.
                        if (model.modesConfirmed) {
                            Spacer(Modifier.size(6.dp))
                            Text("🔥", fontSize = 12.sp)
                        }
                    }
                }
                // This heading sits between the two items blocks as its own item, so it is shown
                // even when the xiaomi list is empty.
                item {
                    Spacer(Modifier.size(12.dp))
                    Text(
                        "Xiaomi (oparte na Ninebot / NB)",
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                items(xiaomi) { model ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("• ${model.label}")
                    }
                }
            }
        },
    )
}

/**
 * Dialog kontaktu: zgłoszenie jest wysyłane przez [ReportApi] tylko na życzenie
 * użytkownika (przycisk „Wyślij”).
 */
@Composable
private fun ContactDialog(onClose: () -> Unit) {
    val context = LocalContext.current
    var name by remember { mutableStateOf("") }
    var model by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    var sending by remember { mutableStateOf(false) }

    // As a local function, send reads the current field values when it is tapped and uses the
    // scope remembered for this dialog.
    fun send() {
        val body = message.trim()
        // The length check runs on the trimmed text, so "  abc  " counts as 3 characters and is
        // rejected before sending is set or any request starts.
        if (body.length < 5) { error = "Opisz błąd (co najmniej 5 znaków)."; return }
        // Setting sending before launch disables the button through enabled = !sending, so a
        // second tap during the request cannot start another send.
        sending = true
        // The scope from rememberCoroutineScope is cancelled when the dialog leaves composition,
        // so dismissing the dialog mid-request stops this coroutine before it reaches the result
        // handling.
        scope.launch {
            val result = ReportApi.send(
                name.trim(),
                model.trim(),
                Build.MANUFACTURER + " " + Build.MODEL +
                    ", Android " + Build.VERSION.RELEASE,
                body,
            )
            // sending is reset before the result is checked, so after a failure the button is
            // active again for a retry.
            sending = false
            if (result.isSuccess) {
                Toast.makeText(context, "Zgłoszenie wysłane. Dziękujemy!", Toast.LENGTH_LONG).show()
                onClose()
            } else {
                // When the failure has no exception or its message is null, the fixed connection
                // text is shown instead.
                error = "Nie udało się wysłać: ${result.exceptionOrNull()?.message ?: "brak połączenia"}"
            }
        }
    }

    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            Button(
                onClick = { send() },
                enabled = !sending,
            ) { Text(if (sending) "Wysyłam…" else "Wyślij") }
        },
        dismissButton = { TextButton(onClose) { Text("Anuluj") } },
        title = { Text("Kontakt / zgłoszenie błędu") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // take(100) truncates typed or pasted text to 100 characters, and the message
                // field is capped the same way at 4000.
                OutlinedTextField(
                    value = name, onValueChange = { name = it.take(100) },
                    label = { Text("Twoje imię / nick") }, singleLine = true,
                )
                OutlinedTextField(
                    value = model, onValueChange = { model = it.take(100) },
                    label = { Text("Model hulajnogi") }, singleLine = true,
                )
                OutlinedTextField(
                    value = message, onValueChange = { message = it.take(4000); error = null },
                    label = { Text("Opis błędu / co się dzieje") },
                    supportingText = { error?.let { Text(it) } },
                    isError = error != null,
                    minLines = 4,
                )
            }
        },
    )
}
