package pl.belsaro.admin

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/** Uprawnienia Bluetooth, o które prosi skanowanie na danej wersji Androida. */
object TrackerService {
    /** Od Androida 12 skan i połączenie mają własne uprawnienia; wcześniej skan BLE wymagał lokalizacji. */
    fun permissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }

    fun hasPermissions(ctx: Context): Boolean =
        permissions().all { ctx.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
}
