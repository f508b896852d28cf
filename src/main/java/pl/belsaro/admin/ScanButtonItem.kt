/*
 * Tall scan button with a hint line under it. On click it picks one of three actions from the
 * scanning flag and a permission check: stop a running scan, request the missing permissions, or
 * start scanning. The icon row reads the same flag to show the matching label.
 */
package pl.belsaro.admin

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Przycisk skanowania z podpowiedzią pod spodem.
 */
@Suppress("FunctionName")
@Composable
internal fun LazyItemScope.ScanButtonItem(
    ctx: Context,
    perm: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    scanning: MutableState<Boolean>,
    // uruchamia (true) lub zatrzymuje (false) skanowanie
    scan: (start: Boolean) -> Unit
) {
    Button(
        onClick = {
            if (scanning.value) {
                scan(false)
            } else if (!TrackerService.hasPermissions(ctx)) {
                // Scanning is not started in this branch; the permission result is delivered to
                // the launcher's own callback.
                perm.launch(TrackerService.permissions())
            } else {
                scan(true)
            }
        },
        modifier = Modifier.fillMaxWidth().height(72.dp)
    ) {
        ScanButtonIcon(scanning)
    }
    Text(
        "Włącz hulajnogę i trzymaj ją blisko telefonu.",
        modifier = Modifier.padding(start = 4.dp, top = 6.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall
    )
}
