/*
 * Full-width button whose click negates a shared Boolean state, so each tap alternates open and
 * closed; the same state goes to the icon row, keeping the label in step with it.
 */
package pl.belsaro.admin

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/**
 * Przycisk zwijanego dziennika przejazdów. Klik przełącza widoczność RideHistory.
 */
@Suppress("FunctionName")
@Composable
internal fun LazyItemScope.HistoryButtonItem(historyOpen: MutableState<Boolean>) {
    OutlinedButton(
        onClick = { historyOpen.value = !historyOpen.value },
        modifier = Modifier.fillMaxWidth()
    ) {
        HistoryButtonIcon(historyOpen)
    }
}
