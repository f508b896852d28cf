/*
 * Renders one report as a padded column of date, bold name line, optional phone, message and a
 * button whose click handler is built by ReportCardAction. The password and list states are only
 * passed through to that handler; this composable itself reads nothing but r.
 */
package pl.belsaro.admin

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ReportCardContent(
    r: ReportApi.Report,
    scope: CoroutineScope,
    context: Context,
    password: MutableState<String>,
    items: MutableState<List<ReportApi.Report>>,
) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(r.date, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // A blank name shows as "Anonim", and the model is appended after " · " only when
        // non-blank, so name "" with model "X" gives "Anonim · X".
        Text((r.name.ifBlank { "Anonim" }) + (if (r.model.isNotBlank()) " · ${r.model}" else ""), fontWeight = FontWeight.Bold)
        if (r.phone.isNotBlank()) Text(r.phone, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(r.message, modifier = Modifier.padding(top = 4.dp), style = MaterialTheme.typography.bodyMedium)
        // The handler is rebuilt only when scope, r or context change; password and items are not
        // keys, so a different MutableState instance passed later would not reach an already
        // remembered handler.
        TextButton(onClick = remember(scope, r, context) { ReportCardAction(scope, r, password, items, context) }) { Text("Usuń") }
    }
}
