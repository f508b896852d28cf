package pl.belsaro.admin

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Główny ekran: szukanie hulajnogi, a po połączeniu jej odczyty i polecenia. */
@Composable
fun ScooterScreen(onExit: () -> Unit) {
    val ctx = LocalContext.current
    val uiScope = rememberCoroutineScope()
    val link = remember { ScooterHub.active ?: ScooterLink(ctx) }
    val prefs = remember { ScooterPrefs(ctx) }
    val miles = remember { mutableStateOf(prefs.miles) }
    val found = remember { mutableStateMapOf<String, ScooterFound>() }
    val scanning = remember { mutableStateOf(false) }
    val scanMsg = remember { mutableStateOf<String?>(null) }
    val scanCb = remember { ScooterScanCallback(found, scanning, scanMsg) }
    val confirmLock = remember { mutableStateOf(false) }
    val historyOpen = remember { mutableStateOf(false) }
    val adminOpen = remember { mutableStateOf(false) }
    val motion = scooterMotionEnabled()
    val perm = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (TrackerService.hasPermissions(ctx)) scan(ctx, found, scanCb, scanMsg, scanning, true)
        else if (granted.isNotEmpty()) scanMsg.value = "Bez zgody na Bluetooth nie da się szukać hulajnogi."
    }

    DisposableEffect(Unit) { ScooterScreenScanDispose(ctx, found, scanCb, scanMsg, scanning) }
    DisposableEffect(link) {
        ScooterHub.active = link
        ScooterHub.screenAttached = true
        ScooterScreenLinkDispose(link)
    }
    // Przejazd, który został otwarty przy poprzednim uruchomieniu, zamyka się po postoju, a raporty,
    // których serwer wtedy nie przyjął, idą jeszcze raz.
    LaunchedEffect(link) {
        link.finishIdleRide()
        ScooterReportQueue.flush(ctx)
    }
    // Połączona hulajnoga jest dalej odczytywana w tle, także po zamknięciu ekranu.
    LaunchedEffect(link.ready.value) {
        if (link.ready.value) {
            ctx.startForegroundService(Intent(ctx, ScooterWidgetService::class.java).setAction(ScooterWidget.A_LIVE))
        }
    }
    val history = remember(link.historyVersion.value) { ScooterRideStore(ctx).history() }
    val linkOpen = link.state.value != "Rozłączono"

    LazyColumn(
        Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("ToCyk", Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                ScooterTopActions()
                TextButton(onClick = { adminOpen.value = true }) { Text("Admin") }
                TextButton(onClick = onExit) { Text("Wyjdź") }
            }
        }
        if (!linkOpen) {
            item { ScanButtonItem(ctx, perm, scanning) { start -> scan(ctx, found, scanCb, scanMsg, scanning, start) } }
            scanMsg.value?.let { m -> item { ErrorTextItem(m) } }
            if (scanning.value) item { ScooterBluetoothAnimation() }
            val adverts = ScooterScan.order(found.values.map { it.advert })
            items(adverts.size, key = { adverts[it].address }, contentType = ScooterItemContentType(ScooterItemDefaultContentType, adverts)) { i ->
                ScooterItemContent(adverts, motion, ctx, link, found, scanCb, scanMsg, scanning)(this, i)
            }
        } else {
            item { Text(link.state.value, style = MaterialTheme.typography.titleMedium) }
            if (link.state.value.contains("parowanie")) item { ScooterBluetoothAnimation(connected = true) }
            item { ScooterBatteryItem(link, miles.value)(this) }
            item { ScooterButtonsItem(link, uiScope, ctx, confirmLock)(this) }
            item { ScooterControls(link, uiScope, ctx, prefs, miles) }
            item { ScooterRideItem(link, miles.value, ctx)(this) }
            item { HistoryButtonItem(historyOpen) }
            if (historyOpen.value) item { RideHistoryItem(history, link, miles.value, ctx) }
            item { DisconnectButtonItem(link, ctx) }
        }
        item { LocalScooterReports(link) }
    }

    if (confirmLock.value) {
        AlertDialog(
            onDismissRequest = { confirmLock.value = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmLock.value = false
                    cmd(uiScope, link, ctx, "Zablokuj", NinebotFrame.REG_LOCK, 1)
                }) { Text("Zablokuj") }
            },
            dismissButton = { TextButton(onClick = { confirmLock.value = false }) { Text("Anuluj") } },
            text = { Text("Zablokować hulajnogę?") },
        )
    }
    if (adminOpen.value) AdminPanelDialog(content = { LocalScooterReports(link) }, onClose = { adminOpen.value = false })
}

/** Tryb jazdy, światło, tempomat i jednostki wyświetlacza. */
@Composable
private fun ScooterControls(
    link: ScooterLink,
    uiScope: CoroutineScope,
    ctx: Context,
    prefs: ScooterPrefs,
    miles: MutableState<Boolean>,
) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Tryb: ${NinebotFrame.modeName(link.mode.value).ifEmpty { "—" }}", fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                NinebotFrame.MODES.forEach { (name, value) ->
                    OutlinedButton(modifier = Modifier.weight(1f), contentPadding = PaddingValues(4.dp), enabled = link.ready.value, onClick = {
                        uiScope.launch {
                            val r = link.setModeStepwise(value)
                            Toast.makeText(ctx, "Tryb $name: ${r.label}", Toast.LENGTH_SHORT).show()
                        }
                    }) { Text(name) }
                }
            }
            Text(link.model.value.modesNote, style = MaterialTheme.typography.bodySmall)
            Toggle("Światło", link.light.value?.let { it != 0 } ?: prefs.light, link.ready.value) { on ->
                prefs.light = on
                cmd(uiScope, link, ctx, "Światło", NinebotFrame.REG_LIGHT, if (on) 1 else 0)
            }
            Toggle("Tempomat", link.cruise.value?.let { it != 0 } ?: prefs.cruise, link.ready.value) { on ->
                prefs.cruise = on
                cmd(uiScope, link, ctx, "Tempomat", NinebotFrame.REG_CRUISE, if (on) 1 else 0)
            }
            Toggle("Mile na wyświetlaczu", miles.value, link.ready.value) { on ->
                uiScope.launch {
                    val done = link.setDisplayMiles(on)
                    if (done != null) { prefs.miles = done; miles.value = done }
                    Toast.makeText(ctx, if (done != null) "Jednostki zmienione ✓" else "Nie udało się zmienić jednostek",
                        Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}

@Composable
private fun Toggle(label: String, checked: Boolean, enabled: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().toggleable(checked, enabled = enabled, role = Role.Switch, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null, enabled = enabled)
    }
}

/** Wysyła polecenie do hulajnogi i pokazuje jego wynik. */
internal fun cmd(uiScope: CoroutineScope, link: ScooterLink, ctx: Context, label: String, reg: Int, value: Int) {
    uiScope.launch {
        val r = link.command(reg, value)
        Toast.makeText(ctx, "$label: ${r.label}", Toast.LENGTH_SHORT).show()
    }
}

/** Uruchamia (nowe wyniki zastępują stare) albo zatrzymuje skan BLE z podanym callbackiem. */
@SuppressLint("MissingPermission")
internal fun scan(
    ctx: Context,
    found: SnapshotStateMap<String, ScooterFound>,
    scanCb: ScanCallback?,
    scanMsg: MutableState<String?>,
    scanning: MutableState<Boolean>,
    start: Boolean,
) {
    val adapter = ctx.getSystemService(BluetoothManager::class.java)?.adapter
    val scanner = adapter?.bluetoothLeScanner
    if (!start) {
        scanning.value = false
        if (scanCb != null) try { scanner?.stopScan(scanCb) } catch (_: Exception) {}
        return
    }
    if (adapter == null) { scanMsg.value = "Ten telefon nie ma Bluetooth."; return }
    if (!adapter.isEnabled || scanner == null) {
        scanMsg.value = "Bluetooth jest wyłączony – włącz go i spróbuj ponownie."
        return
    }
    found.clear()
    scanMsg.value = null
    val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
    scanner.startScan(null, settings, scanCb)
    scanning.value = true
}
