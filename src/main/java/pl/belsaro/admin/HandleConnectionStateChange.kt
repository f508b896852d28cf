/*
 * Reacts to a GATT connection change for the scooter link. A successful connect records the fact,
 * reports it and starts service discovery. Any other change cancels the polling and handshake jobs
 * and clears the live values. It then either schedules a delayed reconnect or marks the link as
 * disconnected.
 */
package pl.belsaro.admin

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothProfile
import kotlinx.coroutines.launch

internal fun handleConnectionStateChange(
    gatt: BluetoothGatt,
    link: ScooterLink,
    newState: Int,
    status: Int,
) {
    // Callbacks from an older GATT object are ignored so they cannot change the current link's
    // state.
    if (gatt !== link.gatt) return
    if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
        link.facts.gattConnected = true
        link.state.value = "Połączono z urządzeniem – czytam usługi…"
        link.note("GATT połączony (status $status)")
        link.uploadConnectionReport()
        gatt.discoverServices()
    } else {
        link.connected.value = false
        link.poll?.cancel(); link.detailsPoll?.cancel(); link.handshake?.cancel()
        link.note("GATT rozłączony (status $status)")
        // Only unexpected failures are recorded; a user close or a clean status keeps the earlier
        // value.
        if (status != BluetoothGatt.GATT_SUCCESS && !link.closedByUser) {
            link.facts.disconnectStatus = status
        }
        val device = link.lastDev
        // Offline: drop stale speed and the ready flag right away.
        link.ready.value = false
        link.speed.value = null
        link.saveTelemetry()
        if (ScooterLiveRules.shouldReconnect(link.closedByUser) && device != null) {
            // Out of range: reconnect automatically after a short delay.
            link.state.value = "Poza zasięgiem – czekam na hulajnogę…"
            // Cancelling first keeps at most one pending reconnect job.
            link.reconnect?.cancel()
            link.reconnect = link.scope.launch {
                reconnectAfterDelay(link, device)
            }
        } else {
            link.state.value = "Rozłączono"
        }
    }
}
