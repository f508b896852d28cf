/*
 * Renders a row of two equal-width, 64 dp tall buttons for locking and unlocking the scooter. Lock
 * only asks for confirmation through a shared flag, while unlock sends its command at once. Both
 * buttons are enabled only while link.ready is true.
 */
package pl.belsaro.admin

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

// Przyciski: Zablokuj (otwiera potwierdzenie) / Odblokuj
internal class ScooterButtonsItem(private val link: ScooterLink, private val uiScope: CoroutineScope,
                                 private val ctx: Context, private val confirmLock: MutableState<Boolean>)
    : @Composable (LazyItemScope) -> Unit {
    @Composable override fun invoke(scope: LazyItemScope) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Lock sends no command from this row; it only sets confirmLock to true.
            val onLock = remember { { confirmLock.value = true } }
            OutlinedButton(onClick = onLock, enabled = link.ready.value,
                modifier = Modifier.weight(1f).height(64.dp)) { Text("Zablokuj") }
            // The handler is rebuilt only when uiScope, link or ctx changes. It calls cmd with the
            // unlock register and value 1, labelled Odblokuj.
            val onUnlock = remember(uiScope, link, ctx) {
                { cmd(uiScope, link, ctx, "Odblokuj", NinebotFrame.REG_UNLOCK, 1) }
            }
            Button(onClick = onUnlock, enabled = link.ready.value,
                modifier = Modifier.weight(1f).height(64.dp)) { Text("Odblokuj") }
        }
    }
}
