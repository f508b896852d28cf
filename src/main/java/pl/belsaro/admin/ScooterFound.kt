package pl.belsaro.admin

import android.bluetooth.BluetoothDevice

/** Znaleziona hulajnoga: urządzenie, jego ogłoszenie ze skanu i surowy opis. */
class ScooterFound(
    val device: BluetoothDevice,
    val advert: ScooterScan.Advert,
    val raw: String
)
