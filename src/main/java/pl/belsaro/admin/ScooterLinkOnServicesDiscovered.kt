/*
 * Runs when GATT service discovery finishes. It logs one summary line per service. It then picks a
 * notifying characteristic r and a writable characteristic w, preferring the ScooterScan.NUS
 * service and otherwise taking the first non-skipped service that offers both. Without such a pair
 * it reports that the device has no UART channel; with one it stores w in rx, turns on
 * notifications for r and reaches onChannelReady.
 */
package pl.belsaro.admin

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import java.util.UUID

// lokalizacja UART
internal fun ScooterLink.onServicesDiscovered(gatt: BluetoothGatt) {
        // Callbacks from a stale connection object, or arriving after a user close, are ignored.
        if (gatt !== this.gatt || closedByUser) return
        services.clear()
        gatt.services.forEach { s ->
            services += "${s.uuid}: " + s.characteristics.joinToString {
                "${it.uuid.toString().take(8)}[${props(it)}]"
            }
        }
        // Znana usługa UART ma pierwszeństwo; inaczej szukamy zastępczej w pozostałych usługach.
        services.forEach { note("usługa $it") }
        val known = gatt.getService(UUID.fromString(ScooterScan.NUS))
        var r = known?.getCharacteristic(UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e"))
        var w = known?.getCharacteristic(UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"))
        // One characteristic can fill both roles: properties 0x1C pass both masks (0x1C & 0x30 =
        // 0x10, 0x1C & 0x0C = 0x0C), so w and r become the same object.
        if (w == null || r == null) {
            val skip = listOf("1800", "1801", "180a", "180f")
            for (svc in gatt.services) {
                if (skip.any { svc.uuid.toString().startsWith("0000$it") }) continue
                val ch = svc.characteristics
                val nc = ch.firstOrNull { it.properties and 0x30 != 0 } // notify/indicate
                val wc = ch.firstOrNull { it.properties and 0x0c != 0 } // write/writeNoResp
                if (nc != null && wc != null) {
                    w = wc; r = nc; note("kanał UART w usłudze ${svc.uuid}"); break
                }
            }
        }
        if (w == null || r == null) {
            // Bez kanału UART nie da się rozmawiać z urządzeniem.
            facts.noUart = true
            diagnose()
            state.value = "To urządzenie nie ma kanału do rozmowy z hulajnogą (to chyba nie hulajnoga) – użyj „Kopiuj raport”"
            return
        }
        rx = w
        // This only enables delivery on the phone side; the CCCD write below is what asks the
        // device to send.
        gatt.setCharacteristicNotification(r, true)
        val cccd = r.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"))
        if (cccd == null) { onChannelReady(); return }
        cccd.value = if (r.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0)
            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        else
            BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
        // gdy zapis deskryptora się nie powiedzie, i tak uznajemy kanał za gotowy
        if (!gatt.writeDescriptor(cccd)) onChannelReady()
    }
