/*
 * Draws one row of the scanned-device list as a tappable card, highlighting adverts that
 * ScooterScan.classify marks as likely. The reveal animation is keyed by device address, so a row
 * showing a new address starts its fade and scale again. A tap stops the BLE scan using the
 * callback that fills found, resets the scan state, clears found, and then connects to the tapped
 * device if it was in found.
 */
package pl.belsaro.admin

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Renders one scanned advertisement of the scooter list as a card,
 * faded and scaled in when motion is enabled.
 */
internal class ScooterItemContent(
    private val items: List<ScooterScan.Advert>,
    private val motionEnabled: Boolean,
    private val ctx: Context,
    private val link: ScooterLink,
    private val found: SnapshotStateMap<String, ScooterFound>,
    private val scanCb: ScooterScanCallback,
    private val scanMsg: MutableState<String?>,
    private val scanning: MutableState<Boolean>,
) {
    @SuppressLint("MissingPermission")
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items; an out-of-range index throws.
        val advert = items[index]
        val verdict = ScooterScan.classify(advert)

        // Per-row reveal animation; starts fully shown when motion is off.
        val animatable = remember(advert.address) { Animatable(if (motionEnabled) 0f else 1f) }
        // Runs once per address; with motion off the value already starts at 1, so nothing
        // animates.
        LaunchedEffect(advert.address) {
            if (motionEnabled) {
                animatable.animateTo(1f)
            }
        }
        // The entry is read before found.clear(), or chosen would always be null. stopScan takes
        // the same callback instance that receives results. If the Bluetooth service or scanner is
        // missing, the stop is skipped, but the state is still reset.
        val onClick = {
            val chosen = found[advert.address]
            (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)
                ?.adapter
                ?.bluetoothLeScanner
                ?.stopScan(scanCb)
            scanning.value = false
            scanMsg.value = null
            found.clear()
            if (chosen != null) link.connect(chosen)
        }
        // The scale maps the animation's 0..1 onto 0.96..1.0, so a value of 0.5 gives 0.98.
        Card(
            onClick = onClick,
            modifier = Modifier
                .fillMaxWidth()
                .alpha(animatable.value)
                .scale(animatable.value * 0.04f + 0.96f),
            colors =
                if (verdict.likely) {
                    CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.primaryContainer,
                    )
                } else {
                    // Rows not classified as likely keep the default card colours and normal
                    // weight.
                    CardDefaults.cardColors()
                },
        ) {
            Text(
                text = advert.address,
                modifier = Modifier.padding(12.dp),
                fontWeight = if (verdict.likely) FontWeight.Bold else null,
            )
        }
    }
}
