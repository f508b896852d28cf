package pl.belsaro.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Bateria, prędkość, czas jazdy, zasięg i przebieg podłączonej hulajnogi. */
@Composable
internal fun ScooterBatteryCardContent(pct: Int?, link: ScooterLink, miles: Boolean) {
    val range = link.range.value
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(ScooterBattery.condition(pct), color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(pct?.let { "$it %" } ?: "—", style = MaterialTheme.typography.displaySmall, fontWeight = FontWeight.Bold)
        LinearProgressIndicator(progress = { (pct ?: 0) / 100f }, modifier = Modifier.fillMaxWidth())
        Text("Prędkość: ${ScooterLiveRules.displaySpeed(link.speed.value, miles)} ${if (miles) "mph" else "km/h"}")
        Text("Czas jazdy: ${ScooterBattery.duration(ScooterBattery.minutes(range, link.speed.value))}")
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("Zasięg: ${range?.let { Units.dist(it, miles) } ?: "—"}")
            Text("Przebieg: ${link.mileage.value?.let { Units.dist(it, miles) } ?: "—"}")
        }
    }
}

/** Wyjaśnienie nieudanego połączenia: tytuł, powody i kroki. */
@Composable
internal fun DiagnosisCard(result: ScooterDiagnosis.Result) {
    Card(Modifier.fillMaxWidth()) {
        Text(result.asText(), Modifier.padding(12.dp), color = MaterialTheme.colorScheme.error)
    }
}
