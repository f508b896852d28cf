/*
 * Waits the reconnect delay, then reopens the device unless the user closed the link during the
 * wait.
 */
package pl.belsaro.admin

import android.bluetooth.BluetoothDevice
import kotlinx.coroutines.delay

internal suspend fun reconnectAfterDelay(link: ScooterLink, device: BluetoothDevice) {
    delay(ScooterLiveRules.RECONNECT_DELAY_MS)
    if (!link.closedByUser) link.open(device, true)
}
