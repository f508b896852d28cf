/*
 * Full-width outlined button for a lazy list that, on tap, ends the scooter link and then stops
 * the widget service from the given context.
 */
package pl.belsaro.admin

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Suppress("FunctionName")
@Composable
internal fun LazyItemScope.DisconnectButtonItem(link: ScooterLink, ctx: Context) {
    // stopService returns false rather than failing when the widget service is not running, so the
    // click handler still completes.
    OutlinedButton(
        onClick = {
            link.disconnect()
            // Zatrzymaj też usługę widżetu.
            ctx.stopService(Intent(ctx, ScooterWidgetService::class.java))
        },
        modifier = Modifier.fillMaxWidth()
    ) {
        Text("Rozłącz")
    }
}
