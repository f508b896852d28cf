/*
 * Passes notified bytes to the link only when they come from its current GATT and the user has not
 * closed it.
 */
package pl.belsaro.admin

import android.bluetooth.BluetoothGatt

internal fun relayCharacteristicChanged(
    gatt: BluetoothGatt,
    link: ScooterLink,
    bytes: ByteArray,
) {
    if (gatt === link.gatt && !link.closedByUser) link.onBytes(bytes)
}
