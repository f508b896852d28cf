/*
 * Renders a collapsible report section for the scooter linked to this phone, showing the
 * diagnosis, the battery serial, a settings snapshot tool and the connection log. Local state
 * holds the expanded flag, the last settings snapshot and a status or diff message. "Save state"
 * dumps the registers into both the in-memory snapshot and ScooterPrefs. "Detect changes" compares
 * that snapshot, or the prefs copy when none is in memory, against a fresh dump. The full text
 * report can be copied to the clipboard.
 */
package pl.belsaro.admin

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Rozwijana sekcja raportu hulajnogi podłączonej do tego telefonu.
 */
@Composable
fun LocalScooterReports(link: ScooterLink) {
    val context = LocalContext.current
    // Coroutines launched from this scope are cancelled when this composable leaves composition,
    // which also abandons any pending dump.
    val scope = rememberCoroutineScope()
    val prefs = remember { ScooterPrefs(context) }
    val snapshot = remember { mutableStateOf<Map<Int, Int>?>(null) }
    val diff = remember { mutableStateOf<String?>(null) }
    // These states are remembered at function level, so collapsing the section keeps the snapshot
    // and the last message.
    val expanded = remember { mutableStateOf(false) }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        TextButton(onClick = { expanded.value = !expanded.value }) {
            Text(if (expanded.value) "Zwiń raport tego telefonu" else "Raport tego telefonu")
        }
        // Ends the Column content early, so a collapsed section shows only the toggle button.
        if (!expanded.value) return@Column

        // Karta diagnozy tylko wtedy, gdy diagnoza wykryła problem.
        (link.diagnosis.value?.takeIf { !it.ok })?.let { DiagnosisCard(it) }

        Text("Informacje o baterii", fontWeight = FontWeight.Bold)
        link.serial.value?.let { Text("Numer seryjny: $it") }

        // Dump/diff ustawień tylko na Ninebot.
        if (link.connected.value && link.protocol.value == "ninebot") {
            Text("Wykrywanie ustawień", fontWeight = FontWeight.Bold)
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            val regs = link.dumpSettings()
                            snapshot.value = regs
                            // The snapshot is also written to prefs so the comparison still has a
                            // baseline when the in-memory snapshot is null.
                            prefs.settingsSnapshot = regs
                            diff.value = "Zapisano ${regs.size} rejestrów"
                        }
                    },
                    modifier = Modifier.weight(1f),
                ) { Text("Zapisz stan") }
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            // The in-memory snapshot takes priority, and the prefs copy is used
                            // only when nothing was saved in this composition.
                            val saved = snapshot.value ?: prefs.settingsSnapshot
                            val now = link.dumpSettings()
                            // An empty baseline leaves nothing to compare against, so the user is
                            // asked to save first.
                            if (saved.isEmpty()) {
                                diff.value = "Najpierw zapisz stan"
                                return@launch
                            }
                            val changes = NinebotFrame.diff(saved, now)
                            // Each change prints as one line, where %02X pads the register and
                            // %04X pads the values, so register 5 going from 1 to 3 reads "rejestr
                            // 0x05: 0x0001 → 0x0003".
                            diff.value = if (changes.isEmpty()) "Brak zmian"
                            else changes.joinToString("\n") { (reg, pair, bits) ->
                                "rejestr 0x%02X: 0x%04X → 0x%04X (bity 0x%04X)"
                                    .format(reg, pair.first, pair.second, bits)
                            }
                        }
                    },
                    modifier = Modifier.weight(1f),
                ) { Text("Wykryj zmiany") }
            }
        }
        diff.value?.let { Text(it) }

        // getSystemService can return null, and in that case the safe call skips the copy without
        // any message.
        OutlinedButton(onClick = {
            val cm = context.getSystemService(ClipboardManager::class.java)
            cm?.setPrimaryClip(ClipData.newPlainText("Raport hulajnogi", link.report()))
        }) { Text("Kopiuj pełny raport do schowka") }

        // Linie logu połączenia.
        link.log.toList().forEach { line ->
            Text(line, style = MaterialTheme.typography.labelSmall)
        }
    }
}
