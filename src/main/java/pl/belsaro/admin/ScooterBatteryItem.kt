/*
 * Renders one lazy-list row as a full-width card showing the scooter's battery level.
 */
package pl.belsaro.admin

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class ScooterBatteryItem(private val link: ScooterLink, private val miles: Boolean)
    : @Composable (LazyItemScope) -> Unit {
    @Composable override fun invoke(scope: LazyItemScope) {
        // The raw reading is turned into a percentage by ScooterBattery.percent, and the card
        // content receives only that computed value along with the link.
        val pct = ScooterBattery.percent(link.battery.value)
        Card(modifier = Modifier.fillMaxWidth()) { ScooterBatteryCardContent(pct, link, miles) }
    }
}
