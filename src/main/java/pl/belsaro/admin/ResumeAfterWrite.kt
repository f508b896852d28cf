/*
 * After a write completes on the current GATT, clears the writing flag and calls pump to continue
 * sending.
 */
package pl.belsaro.admin

import android.bluetooth.BluetoothGatt

internal fun resumeAfterWrite(gatt: BluetoothGatt, link: ScooterLink) {
    if (gatt === link.gatt && !link.closedByUser) {
        link.writing = false
        link.pump()
    }
}
