/*
 * Marks the channel ready after a descriptor write on the current GATT, unless the user closed the
 * link.
 */
package pl.belsaro.admin

import android.bluetooth.BluetoothGatt

internal fun handleDescriptorWrite(gatt: BluetoothGatt, link: ScooterLink) {
    if (gatt === link.gatt && !link.closedByUser) link.onChannelReady()
}
