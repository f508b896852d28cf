/*
 * Row content for the ride-history toggle: an icon, a 6 dp gap and a label that reads the shared
 * open flag, so the label text swaps whenever that flag flips.
 */
package pl.belsaro.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Ikona i etykieta przycisku zwijanego dziennika przejazdów. */
@Suppress("FunctionName")
@Composable
internal fun RowScope.HistoryButtonIcon(historyOpen: MutableState<Boolean>) {
    // A null content description marks the icon as decorative, because the label next to it
    // already names the button.
    Icon(Icons.Default.History, null)
    Spacer(Modifier.width(6.dp))
    Text(if (historyOpen.value) "Ukryj historię przejazdów" else "Historia przejazdów")
}
