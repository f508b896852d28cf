/*
 * Content of the scan button row, in which the icon and the label both read the same scanning
 * flag, so one change of that state swaps both together.
 */
package pl.belsaro.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Ikona i etykieta przycisku skanowania: lupa "Szukaj hulajnogi" przed startem,
 * kwadrat STOP "Zatrzymaj szukanie" gdy skan w toku.
 */
@Suppress("FunctionName")
@Composable
internal fun RowScope.ScanButtonIcon(scanning: MutableState<Boolean>) {
    // A null content description marks the icon as decorative, since the text beside it labels the
    // action.
    Icon(if (scanning.value) Icons.Default.Stop else Icons.Default.Search, null)
    Spacer(Modifier.width(10.dp))
    // The titleMedium style with a bold weight override sizes the label for the tall scan button
    // that hosts this row.
    Text(
        if (scanning.value) "Zatrzymaj szukanie" else "Szukaj hulajnogi",
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium
    )
}
