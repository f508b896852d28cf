package pl.belsaro.admin

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * Scan callback that records every reported advertisement in [found],
 * keyed by device address, and reports scan failures to the user.
 */
internal class ScooterScanCallback(
    private val found: SnapshotStateMap<String, ScooterFound>,
    private val scanning: MutableState<Boolean>,
    private val scanMsg: MutableState<String?>,
) : ScanCallback() {
    override fun onScanResult(
        callbackType: Int,
        r: ScanResult,
    ) {
        // Keyed by address, so repeat adverts from one device replace its entry instead of adding
        // rows.
        found[r.device.address] = toFound(r)
    }

    /**
     * Batched results get the same per-address overwrite, and an empty list changes nothing.
     */
    override fun onBatchScanResults(list: List<ScanResult>) {
        for (result in list) {
            found[result.device.address] = toFound(result)
        }
    }

    // Stops the scanning state and shows Android's error code to the user.
    override fun onScanFailed(errorCode: Int) {
        scanning.value = false
        scanMsg.value =
            "Android nie pozwolił skanować (kod $errorCode). Wyłącz i włącz Bluetooth i spróbuj ponownie."
    }
}

/** Wynik skanu jako znaleziona hulajnoga: urządzenie, jego ogłoszenie i surowe bajty (hex). */
private fun toFound(r: ScanResult): ScooterFound {
    val rec = r.scanRecord
    val mfr = rec?.manufacturerSpecificData
    val name = rec?.deviceName ?: try { r.device.name } catch (_: SecurityException) { null }
    val advert = ScooterScan.Advert(
        name = name,
        address = r.device.address,
        rssi = r.rssi,
        manufacturerIds = if (mfr == null) emptySet() else (0 until mfr.size()).map { mfr.keyAt(it) }.toSet(),
        serviceUuids = rec?.serviceUuids.orEmpty().map { it.uuid.toString() }.toSet(),
    )
    return ScooterFound(r.device, advert, rec?.bytes?.joinToString(" ") { "%02X".format(it) }.orEmpty())
}
