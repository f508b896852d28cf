// Stand-in for a real electric scooter (a device: not rebuilt). It plugs into Robolectric's Bluetooth
// shadows: a scan result, BluetoothDevice.connectGatt() from connect() or connectSaved() all reach it.
// It offers the Nordic UART service and answers through notifications from a register table of its
// own: plain Ninebot reads and writes, the encrypted Ninebot login through the project's own
// NinebotCrypto (INIT, the app key only after the power button, PAIR), Xiaomi 55 AA reads, or, on
// request, silence or a device without the UART service.
package pl.belsaro.admin.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID
import org.robolectric.Shadows.shadowOf
import pl.belsaro.admin.NinebotCrypto
import pl.belsaro.admin.NinebotFrame
import pl.belsaro.admin.XiaomiFrame

class ScooterStandIn(
    val kind: Kind = Kind.PLAIN,
    val name: String = "NBScooter E2 Pro",
    val address: String = "D0:1A:2B:3C:4D:5E",
    val rssi: Int = -55,
) {
    enum class Kind { PLAIN, ENCRYPTED, XIAOMI, SILENT, NO_UART }

    /** Register table: 16-bit values, mileage (0xB7) 32-bit in metres. */
    val registers = HashMap<Int, Int>().apply {
        put(0xB4, 80); put(0xB5, 0); put(0xB7, 1_234_567); put(0x25, 2345); put(0x32, 80)
        put(0x22, 76) // Xiaomi: battery
        for (reg in 0x70..0x7F) put(reg, 0)
        put(0x75, 1)
    }
    var serial = "N4GSC2144C0123"

    /** Every register write the scooter took, in order. */
    val writes = mutableListOf<Pair<Int, Int>>()

    var speedKmh: Double
        get() = registers.getValue(0xB5) / 10.0
        set(v) { registers[0xB5] = (v * 10).toInt() }
    var mileageKm: Double
        get() = registers.getValue(0xB7) / 1000.0
        set(v) { registers[0xB7] = (v * 1000).toInt() }
    var battery: Int
        get() = registers.getValue(0xB4)
        set(v) { registers[0xB4] = v; registers[0x32] = v; registers[0x22] = v }

    var inRange = true
        set(v) { field = v; if (v) pending?.let { pending = null; connect(it) } }

    private var buttonPressed = false
    private var keyAccepted = false
    private val bleKey = ByteArray(16) { (0x40 + it).toByte() }
    private val main = Handler(Looper.getMainLooper())
    private var gatt: BluetoothGatt? = null
    private var pending: BluetoothGatt? = null
    private var app: BluetoothGattCallback? = null
    private lateinit var notify: BluetoothGattCharacteristic
    private val plain = NinebotFrame.Parser()
    private val xiaomi = XiaomiFrame.Parser()
    private val assembler = NinebotCrypto.Assembler()
    private var crypto: NinebotCrypto? = null

    /** Puts the scooter within Bluetooth reach of this (Robolectric) phone. */
    fun install(ctx: Context): ScooterStandIn {
        val adapter = adapter(ctx)
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { g -> connect(g) }
        return this
    }

    /** Sends one advertisement to every running BLE scan. */
    fun advertise(ctx: Context) {
        val scanner = adapter(ctx).bluetoothLeScanner
        val result = ScanResult(adapter(ctx).getRemoteDevice(address), ScanRecord.parseFromBytes(advertisement()), rssi, 0L)
        for (cb: ScanCallback in shadowOf(scanner).scanCallbacks.toList()) cb.onScanResult(1, result)
    }

    /** The owner presses the power button: the encrypted login now accepts the app's key. */
    fun pressPowerButton() { buttonPressed = true }

    /** The connection drops (the scooter went out of range or off). */
    fun drop(status: Int = 8) {
        val g = gatt ?: return
        gatt = null
        main.post { app?.onConnectionStateChange(g, status, BluetoothProfile.STATE_DISCONNECTED) }
    }

    private fun adapter(ctx: Context): BluetoothAdapter = ctx.getSystemService(BluetoothManager::class.java)!!.adapter

    private fun advertisement(): ByteArray {
        val n = name.toByteArray()
        val services = when (kind) {
            Kind.XIAOMI -> byteArrayOf(3, 0x03, 0x95.toByte(), 0xFE.toByte())
            Kind.NO_UART -> byteArrayOf(3, 0x03, 0x0F, 0x18)
            else -> byteArrayOf(17, 0x07) + uuidBytes(NUS)
        }
        val maker = if (kind == Kind.XIAOMI || kind == Kind.NO_UART) byteArrayOf() else byteArrayOf(3, 0xFF.toByte(), 0x4E, 0x42)
        return byteArrayOf(2, 0x01, 0x06) + byteArrayOf((n.size + 1).toByte(), 0x09) + n + services + maker
    }

    private fun uuidBytes(u: UUID) = ByteArray(16) { i ->
        val v = if (i < 8) u.leastSignificantBits ushr (8 * i) else u.mostSignificantBits ushr (8 * (i - 8))
        v.toByte()
    }

    /** A phone opened a GATT connection to this scooter. */
    private fun connect(g: BluetoothGatt) {
        if (!inRange) { pending = g; return }
        val shadow = shadowOf(g)
        val service = if (kind == Kind.NO_UART) {
            BluetoothGattService(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
                addCharacteristic(BluetoothGattCharacteristic(UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0))
            }
        } else {
            BluetoothGattService(NUS, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
                addCharacteristic(BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_WRITE or
                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE))
                notify = BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0).apply {
                    addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
                }
                addCharacteristic(notify)
                shadow.allowCharacteristicNotification(notify)
            }
        }
        shadow.addDiscoverableService(service)
        val phone = shadow.gattCallback
        app = phone
        gatt = g
        crypto = null; keyAccepted = false
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) = phone.onConnectionStateChange(g, status, newState)
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = phone.onServicesDiscovered(g, status)
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = phone.onDescriptorWrite(g, d, status)
            @Deprecated("Deprecated in Java")
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                phone.onCharacteristicWrite(g, c, status)
                @Suppress("DEPRECATION") val bytes = c.value.clone()
                main.post { if (gatt === g) received(g, bytes) }
            }
        })
        main.post { shadow.notifyConnection(address) }
    }

    /** Bytes the phone wrote; every answer goes back as notifications of at most 20 bytes. */
    private fun received(g: BluetoothGatt, bytes: ByteArray) {
        val answers = when (kind) {
            Kind.PLAIN -> plain.feed(bytes).mapNotNull { answer(it) }
            Kind.XIAOMI -> xiaomi.feed(bytes).mapNotNull { xiaomiAnswer(it) }
            Kind.ENCRYPTED -> assembler.feed(bytes).mapNotNull { encryptedAnswer(g, it) }
            Kind.SILENT, Kind.NO_UART -> emptyList()
        }
        send(g, answers)
    }

    private fun send(g: BluetoothGatt, answers: List<ByteArray>) {
        for (frame in answers) for (part in frame.toList().chunked(20)) {
            @Suppress("DEPRECATION")
            notify.value = part.toByteArray()
            @Suppress("DEPRECATION")
            app?.onCharacteristicChanged(g, notify)
        }
    }

    private fun valueBytes(reg: Int, len: Int): ByteArray =
        if (reg == 0x10) serial.toByteArray().copyOf(len)
        else ByteArray(len) { i -> if (i < 4) (registers[reg]!! ushr (8 * i)).toByte() else 0 }

    /** A plain Ninebot request to the controller (0x20) or the battery (0x22); null = no answer. */
    private fun answer(r: NinebotFrame.Reply): ByteArray? {
        if (r.dst != 0x20 && r.dst != 0x22) return null
        val value = r.data.foldRight(0) { b, acc -> (acc shl 8) or (b.toInt() and 0xff) }
        return when (r.cmd) {
            NinebotFrame.CMD_READ -> if (r.reg == 0x10 || r.reg in registers)
                NinebotFrame.build(r.src, NinebotFrame.CMD_READ_REPLY, r.reg, valueBytes(r.reg, r.data[0].toInt()), r.dst) else null
            NinebotFrame.CMD_WRITE_ACK -> { store(r.reg, value); NinebotFrame.build(r.src, NinebotFrame.CMD_WRITE_REPLY, r.reg, byteArrayOf(0), r.dst) }
            NinebotFrame.CMD_WRITE -> { store(r.reg, value); null }
            else -> null
        }
    }

    private fun store(reg: Int, value: Int) {
        registers[reg] = value
        writes += reg to value
    }

    private fun xiaomiAnswer(r: NinebotFrame.Reply): ByteArray? {
        if (r.cmd != XiaomiFrame.CMD_READ || (r.reg != 0x10 && r.reg !in registers)) return null
        return XiaomiFrame.build(0x23, XiaomiFrame.CMD_READ, r.reg, valueBytes(r.reg, r.data[0].toInt()))
    }

    /** An encrypted frame: the login steps, then the same register answers, encrypted. */
    private fun encryptedAnswer(g: BluetoothGatt, frame: ByteArray): ByteArray? {
        // A frame with counter 0 starts a new session (the phone's INIT).
        if (frame[frame.size - 1] == 0.toByte() && frame[frame.size - 2] == 0.toByte()) {
            crypto = NinebotCrypto(name); keyAccepted = false
        }
        val c = crypto ?: return null
        val r = NinebotCrypto.toReply(c.decrypt(frame)) ?: return null
        fun seal(reply: ByteArray) = c.encrypt(reply.copyOf(reply.size - 2))
        return when (r.cmd) {
            0x5B -> seal(NinebotFrame.build(r.src, 0x5B, 0, bleKey + serial.toByteArray(), 0x21)).also { c.setBleData(bleKey) }
            // Without the button the scooter waits a while for it, then answers "still waiting".
            0x5C -> if (buttonPressed) keyAnswer(c, r) else null.also {
                main.postDelayed({ if (gatt === g && crypto === c) send(g, listOf(keyAnswer(c, r))) }, KEY_WAIT_MS)
            }
            0x5D -> seal(NinebotFrame.build(r.src, 0x5D, if (keyAccepted) 1 else 0, byteArrayOf(), 0x21))
            else -> if (keyAccepted) answer(r)?.let { seal(it) } else null
        }
    }

    private fun keyAnswer(c: NinebotCrypto, r: NinebotFrame.Reply): ByteArray {
        val ok = buttonPressed
        val reply = NinebotFrame.build(r.src, 0x5C, if (ok) 1 else 0, byteArrayOf(), 0x21)
        return c.encrypt(reply.copyOf(reply.size - 2)).also { if (ok) { c.setAppData(r.data); keyAccepted = true } }
    }

    companion object {
        const val KEY_WAIT_MS = 1_500L
        val NUS: UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
        val RX: UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
        val TX: UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
