/*
 * Renders scooter ride data with Jetpack Compose: a card for the ride in progress, a history list
 * with week and month totals, and a bar chart of the current week. Durations, totals, week and
 * month boundaries and per-day buckets come from ScooterRideRules, and unit formatting comes from
 * Units. The composables only lay out those results and pass user actions back through the
 * onFinish and onClear callbacks. RideHistory composes WeekChart and Stat, and its only local
 * state is the flag that opens the clear-history dialog.
 */
package pl.belsaro.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

// Wyświetlanie przejazdów. Sama logika (co zapisać, jak liczyć tydzień) żyje w ScooterRideRules —
// tu tylko rysujemy.

private val PL: Locale = Locale.forLanguageTag("pl-PL")
/**
 * The pattern gives an abbreviated weekday, day.month and time; the Polish locale makes the
 * weekday names Polish.
 */
private val DAY = DateTimeFormatter.ofPattern("EEE d.MM, HH:mm", PL)
private val HOUR = DateTimeFormatter.ofPattern("HH:mm", PL)

/**
 * Epoch milliseconds are converted to the device's current default zone before formatting, so the
 * same stored timestamp shows a different hour after a time-zone change.
 */
private fun fmt(ms: Long, f: DateTimeFormatter): String =
    Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).format(f)

// --- panel z bieżącym przejazdem i przyciskiem zakończenia ---
@Composable
fun RideCard(ride: ScooterRide?, miles: Boolean, onFinish: () -> Unit) {
    // When ride is null, only the title and a hint are shown; miles switches every value Units
    // formats between km and miles.
    Card(Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text("Ten przejazd", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                // The start time appears next to the title only while a ride exists.
                if (ride != null) Text("od ${fmt(ride.startedAt, HOUR)}", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            if (ride == null) {
                Text(
                    "Licznik ruszy sam, gdy pojedziesz szybciej niż 3 km/h.",
                    style = MaterialTheme.typography.bodySmall,
                )
                // This exits only the Column content lambda, so the card and title stay but no
                // stats or finish button are composed without a ride.
                return@Column
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start) {
                // A missing distance reading shows a dash instead of zero.
                Stat("Dystans", ride.distanceKm?.let { Units.dist(it, miles) } ?: "—", Modifier.weight(1f))
                Stat("Czas jazdy", ScooterRideRules.duration(ride.movingMs), Modifier.weight(1f))
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start) {
                Stat("Średnia", ride.avgKmh?.let { Units.speed(it, miles) } ?: "—", Modifier.weight(1f))
                // maxKmh is not nullable, so zero is treated as "no reading" and shown as a dash.
                Stat("Najszybciej", ride.maxKmh.takeIf { it > 0 }?.let { Units.speed(it, miles) } ?: "—", Modifier.weight(1f))
            }
            Stat("Zużyta bateria", ride.batteryUsed?.let { "$it %" } ?: "—")
            Text(
                "Przejazd zakończy się sam po 5 minutach postoju i trafi do historii.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // The card does not clear the ride itself; the caller must pass ride = null afterwards
            // for the hint view to return.
            OutlinedButton(
                onClick = onFinish,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Zakończ teraz") }
        }
    }
}

// --- historia + wykres tygodnia ---
@Composable
fun RideHistory(history: List<ScooterRide>, ride: ScooterRide?, miles: Boolean, onClear: () -> Unit) {
    // The flag is remembered across recompositions and is the only thing that opens the dialog
    // below.
    var confirm by remember { mutableStateOf(false) }
    // The time is read on every recomposition, so the week and month boundaries move forward
    // without any other state change.
    val now = System.currentTimeMillis()
    val zone = ZoneId.systemDefault()
    // The week and month totals count only saved history, while days also includes the ride in
    // progress. The chart therefore grows live, but the totals change only once the ride is saved.
    val week = ScooterRideRules.total(history, ScooterRideRules.weekStart(now, zone))
    val month = ScooterRideRules.total(history, ScooterRideRules.monthStart(now, zone))
    val days = ScooterRideRules.week(history + listOfNotNull(ride), now, zone)

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // With empty history the chart is hidden even if a ride is in progress, and the clear
        // button is hidden too.
        if (history.isEmpty()) {
            Text(
                "Brak zapisanych przejazdów. Zapisują się tylko jazdy, gdy telefon jest połączony z hulajnogą.",
                style = MaterialTheme.typography.bodySmall,
            )
            return@Column
        }
        WeekChart(days, miles)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start) {
            Stat("Ten tydzień", "${Units.dist(week.km, miles)} · ${week.count}×", Modifier.weight(1f))
            Stat("Ten miesiąc", "${Units.dist(month.km, miles)} · ${month.count}×", Modifier.weight(1f))
        }
        // Rides are drawn in the order given, and all of them are composed at once because there
        // is no lazy list.
        history.forEach { r ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
                        Text(fmt(r.startedAt, DAY), fontWeight = FontWeight.SemiBold)
                        Text(ScooterRideRules.duration(r.movingMs))
                    }
                    // listOfNotNull drops missing readings, so each card lists only the values
                    // that were recorded.
                    val parts = listOfNotNull(
                        r.distanceKm?.let { Units.dist(it, miles) },
                        r.avgKmh?.let { "śr. ${Units.speed(it, miles)}" },
                        r.maxKmh.takeIf { it > 0 }?.let { "maks. ${Units.speed(it, miles)}" },
                        r.batteryUsed?.let { "bateria −$it %" },
                    )
                    Text(parts.joinToString(" · ").ifEmpty { "brak odczytu przebiegu" }, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        // The button only raises the flag. Deletion happens only through the dialog's confirm
        // button, which calls onClear and then closes the dialog.
        TextButton(onClick = { confirm = true }) { Text("Usuń całą historię") }
    }
    if (confirm) {
        AlertDialog(
            onDismissRequest = { confirm = false },
            confirmButton = { TextButton(onClick = { onClear(); confirm = false }) { Text("Usuń") } },
            dismissButton = { TextButton(onClick = { confirm = false }) { Text("Anuluj") } },
            text = { Text("Usunąć wszystkie zapisane przejazdy (${history.size})? Tego nie da się cofnąć.") },
        )
    }
}

// Najprosty możliwy wykres słupkowy — bez bibliotek, rysowany z Boxów.
@Composable
fun WeekChart(days: List<ScooterRideRules.Day>, miles: Boolean) {
    // A days list whose km are all zero gives max 1.0, which avoids division by zero; maxOf throws
    // on an empty list, so days must not be empty. Example: km [0, 4, 2] gives max 4.
    val max = days.maxOf { it.km }.takeIf { it > 0 } ?: 1.0
    // Today is taken in the system default zone, the same zone RideHistory uses to build days, so
    // the highlight matches the right bar.
    val today = LocalDate.now()
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Kilometry w tym tygodniu", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
        Row(Modifier.fillMaxWidth().height(140.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Bottom) {
            days.forEach { d ->
                Column(
                    Modifier.weight(1f).fillMaxHeight(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Bottom,
                ) {
                    // The number above a bar appears only for days with distance; in miles mode it
                    // divides by Units.KM_PER_MILE. "%.1f".format uses the default locale, so the
                    // decimal separator follows the device, not PL.
                    Text(if (d.km > 0) "%.1f".format(if (miles) d.km / Units.KM_PER_MILE else d.km) else "", style = MaterialTheme.typography.labelSmall)
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .fillMaxHeight((d.km / max).toFloat().coerceIn(0.02f, 0.8f))
                            .clip(RoundedCornerShape(topStart = 4.dp, topEnd = 4.dp))
                            .background(
                                if (d.date == today) MaterialTheme.colorScheme.primary
                                else MaterialTheme.colorScheme.primary.copy(alpha = 0.45f)
                            ),
                    )
                    Text(
                        d.label,
                        fontWeight = if (d.date == today) FontWeight.Bold else FontWeight.Normal,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}

/**
 * Shows a small muted label above a bold value; callers pass weight(1f) so two Stats share a Row
 * equally.
 */
@Composable
private fun Stat(label: String, value: String, modifier: Modifier = Modifier) {
    Column(modifier) {
        Text(label, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, fontWeight = FontWeight.Bold)
    }
}
