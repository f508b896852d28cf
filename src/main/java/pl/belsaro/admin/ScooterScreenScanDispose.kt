/*
 * Stops the BLE scan when the screen leaves composition by calling scan with its final flag set to
 * false.
 */
package pl.belsaro.admin

import android.bluetooth.le.ScanCallback
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

// Po zejściu z ekranu zatrzymuje skanowanie
class ScooterScreenScanDispose(private val ctx: Context,
                               private val found: SnapshotStateMap<String, ScooterFound>,
                               private val scanCb: ScanCallback?,
                               private val scanMsg: MutableState<String?>,
                               private val scanning: MutableState<Boolean>)
    : DisposableEffectResult {
    override fun dispose() {
        // The callback, which may be null, the found map and both state holders are passed to scan
        // unchanged.
        scan(ctx, found, scanCb, scanMsg, scanning, false)
    }
}
