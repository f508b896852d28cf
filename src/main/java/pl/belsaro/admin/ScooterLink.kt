/*
 * Manages one Bluetooth LE link to a scooter and exposes its connection state and telemetry as
 * Compose state for the UI. connect or connectSaved picks a device and calls open, which resets
 * the session and starts a GATT connection. The callback object moves the GATT events it handles
 * onto the main-thread scope, and onChannelReady then launches start to probe for an encrypted
 * Ninebot, a plain Ninebot or a Xiaomi protocol. Outgoing frames pass through send into the write
 * queue drained by pump, and incoming bytes pass through onBytes, which completes the single
 * pending request registered by ask or askCmd under the io mutex. After found marks the link
 * ready, polling reads registers, stores them, feeds ride tracking and refreshes the widget, while
 * facts and the log feed diagnose and the reports.
 */
package pl.belsaro.admin

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.SystemClock
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import java.security.SecureRandom
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/** Registers that the polling loop reads one at a time: battery, mileage, range, mode, light, cruise. */
private val DETAIL_ORDER = listOf(
    NinebotFrame.REG_BATTERY, NinebotFrame.REG_MILEAGE, NinebotFrame.REG_RANGE,
    NinebotFrame.REG_MODE, NinebotFrame.REG_LIGHT, NinebotFrame.REG_CRUISE,
)

/**
 * One instance owns at most one BluetoothGatt at a time. After release cancels its scope,
 * coroutines launched on that scope no longer run, so the instance cannot be reused.
 */
class ScooterLink(private val ctx: Context) {

    // --- stan udostępniany UI ---------------------------------------------
    val state = mutableStateOf("Rozłączono")
    // Set only by onChannelReady and cleared by resetSession and disconnect. Every probing and
    // polling loop checks it, so clearing it stops them at their next check.
    val connected = mutableStateOf(false)
    val log = mutableStateListOf<String>()
    // null oznacza brak odczytu danej wartości
    val battery = mutableStateOf<Int?>(null)
    val speed = mutableStateOf<Double?>(null)
    val mileage = mutableStateOf<Double?>(null)
    val range = mutableStateOf<Double?>(null)
    val mode = mutableStateOf<Int?>(null)
    val cruise = mutableStateOf<Int?>(null)
    val light = mutableStateOf<Int?>(null)
    // Board address that register reads and writes are sent to. found sets it to the board that
    // answered the probe, and ES_CONTROL is the default.
    val target = mutableStateOf(NinebotFrame.ES_CONTROL)
    val protocol = mutableStateOf("")
    val serial = mutableStateOf<String?>(null)
    val model = mutableStateOf(ScooterModel.OTHER)
    // przejazd trwający teraz (null = brak)
    val ride = mutableStateOf<ScooterRide?>(ScooterRideStore(ctx).current)
    val historyVersion = mutableStateOf(0)  // rośnie po każdej zmianie historii przejazdów
    // True after the user called disconnect. connect and connectSaved clear it again.
    val manuallyDisconnected get() = closedByUser

    // usługi i charakterystyki widziane po połączeniu
    internal val services = ArrayList<String>()

    // --- dane o tym, jak rozpoznano urządzenie (idą do raportu) -----------
    private var advertInfo: String = ""
    // wspólny identyfikator wszystkich raportów z jednego podłączenia
    private var reportSession = UUID.randomUUID().toString()

    // --- stan połączenia ---------------------------------------------------
    internal var gatt: BluetoothGatt? = null
    // Characteristic that pump writes to. While it is null, pump sends nothing.
    internal var rx: BluetoothGattCharacteristic? = null
    // Sender byte used by askNb, write and command. Probing switches it between APP and PC and
    // keeps whichever sender answered.
    private var src = NinebotFrame.APP

    // Both plain parsers receive every incoming chunk until encryption is set up. pEnc is used
    // instead once crypto is non-null.
    private val pNinebot = NinebotFrame.Parser()
    private val pXiaomi = XiaomiFrame.Parser()
    private val pEnc = NinebotCrypto.Assembler()
    // Non-null only while the encrypted handshake runs or after it succeeds. While it is set, send
    // encrypts and onBytes decrypts.
    private var crypto: NinebotCrypto? = null
    val encrypted = mutableStateOf(false)
    // ready == true dopiero po rozpoznaniu protokołu
    val ready = mutableStateOf(false)
    // poll reads speed in a tight loop, and detailsPoll cycles through DETAIL_ORDER. startPolling
    // cancels both before it starts them again.
    internal var poll: Job? = null
    internal var detailsPoll: Job? = null
    // gdy false, po rozpoznaniu protokołu wykonuje się jeden odczyt zamiast stałego odpytywania
    var pollingEnabled: Boolean = true

    /** Rozpoznawanie protokołu po otwarciu kanału. */
    internal var handshake: Job? = null

    // Every coroutine launched here runs on the main thread. This includes the relayed GATT
    // callbacks, so the mutable fields below are touched from one thread.
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // Pending outgoing pieces of at most 20 bytes each. writing stays true while one write is in
    // flight, and writeCount numbers each write so that a stale timeout can recognise it is out of
    // date.
    private var queue = ArrayDeque<ByteArray>()
    internal var writing = false
    private var writeCount = 0
    /** Żądanie w locie: predykat dopasowujący odpowiedź + konsument. */
    private var waiting: Pair<(NinebotFrame.Reply) -> Boolean, CompletableDeferred<NinebotFrame.Reply>>? = null

    private var devName: String? = null      // do wyliczenia klucza szyfrowania
    internal var lastDev: BluetoothDevice? = null
    // Copied into the facts of each new session by resetSession. It is null for connectSaved,
    // because no advertisement was seen.
    private var lastRssi: Int? = null
    internal var closedByUser = false
    internal var reconnect: Job? = null
    private var retried = false              // czy już była próba po 133

    // --- dziennik "dlaczego się próbuje / nie ma połączenia" --------------
    private val allLog = ArrayList<String>()   // pełny (do raportu)
    // Counters and flags filled in during the handshake and probing. diagnose turns them into an
    // explanation, and resetSession recreates them for each attempt.
    internal var facts = ScooterDiagnosis.Facts()
    val diagnosis = mutableStateOf<ScooterDiagnosis.Result?>(null)

    // The characteristic-changed override reads the value on the callback thread before it hops to
    // the main scope. An event with a null value is dropped.
    private val cb = object : BluetoothGattCallback() {
        // Callbacks are moved onto Dispatchers.Main; each helper ignores events from a BluetoothGatt
        // that open() or disconnect() already replaced.
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            scope.launch { handleConnectionStateChange(g, this@ScooterLink, newState, status) }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            scope.launch { this@ScooterLink.onServicesDiscovered(g) }
        }

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            scope.launch { handleDescriptorWrite(g, this@ScooterLink) }
        }

        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            val v = c.value ?: return
            scope.launch { relayCharacteristicChanged(g, this@ScooterLink, v) }
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            scope.launch { resumeAfterWrite(g, this@ScooterLink) }
        }
    }

    // jedno żądanie z oczekiwaniem na odpowiedź naraz
    private val io = Mutex()
    // szybki odczyt prędkości i pełne odświeżenie telemetrii nie nakładają się
    private val telemetryIo = Mutex()

    // Does nothing until a device has been chosen. Each report carries the current reportSession,
    // so all reports from one connection attempt share an identifier.
    internal fun uploadConnectionReport() {
        val address = lastDev?.address ?: return
        val text = buildString {
            appendLine("Stan: ${state.value}")
            appendLine("Model: ${model.value.label}")
            appendLine("Protokół: ${protocol.value.ifBlank { "nie rozpoznano" }}")
            appendLine("Bateria: ${battery.value?.let { "$it %" } ?: "brak odczytu"}")
            appendLine("Prędkość: ${speed.value?.let { "$it km/h" } ?: "brak odczytu"}")
            appendLine("Przebieg: ${mileage.value?.let { "$it km" } ?: "brak odczytu"}")
            diagnosis.value?.let { appendLine(it.asText()) }
        }
        ScooterReportQueue.enqueue(ctx, ScooterReportFields.create(reportSession, devName, address, text))
    }

    // Formats bytes as uppercase two-digit hex separated by spaces, so bytes 0x5A and 0x0F become
    // "5A 0F".
    private fun hex(b: ByteArray): String = b.joinToString(" ") { "%02X".format(it) }

    // The UI log keeps the newest 40 entries with the newest first. The full log used in reports
    // keeps the last 400 entries in arrival order and drops the oldest.
    internal fun note(s: String) {
        log.add(0, s)
        while (log.size > 40) log.removeLast()
        allLog.add(s)
        while (allLog.size > 400) allLog.removeAt(0)
    }

    // Builds a short property string, one letter per set flag in the fixed order R, W, w, N, I. A
    // characteristic with read and notify gives "RN".
    internal fun props(c: BluetoothGattCharacteristic): String {
        val p = c.properties
        val out = ArrayList<String>()
        if ((p and BluetoothGattCharacteristic.PROPERTY_READ) != 0) out.add("R")
        if ((p and BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) out.add("W")
        if ((p and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) out.add("w")
        if ((p and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) out.add("N")
        if ((p and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) out.add("I")
        return out.joinToString("")
    }

    // --- połączenie ----------------------------------------------------------

    fun connect(f: ScooterFound) {
        // Describes how the device was found. It is printed only at the top of report() and is
        // replaced by each connect or connectSaved.
        advertInfo = "Urządzenie: ${f.advert.name ?: "(bez nazwy)"}  ${f.advert.address}" +
                "  RSSI ${f.advert.rssi} dBm\n" +
                "Rozpoznanie: ${ScooterScan.classify(f.advert).label}\n" +
                "Dane producenta: ${f.advert.manufacturerIds.joinToString {
                    "0x%04X".format(it) }.ifEmpty { "brak" }}\n" +
                "Usługi w ogłoszeniu: ${f.advert.serviceUuids.joinToString()
                    .ifEmpty { "brak" }}\n" +
                "Surowe ogłoszenie: ${f.raw.ifEmpty { "brak" }}"
        // A pending automatic reconnect must not race this user-initiated connection. Clearing
        // retried allows one new retry for the fresh attempt.
        reconnect?.cancel(); reconnect = null; retried = false
        closedByUser = false
        lastRssi = f.advert.rssi
        // Prefers the advertised name and falls back to the device name. When that lookup throws
        // SecurityException the name stays null, which later blocks the encrypted handshake.
        lastDev = f.device; devName = f.advert.name ?: try { f.device.name } catch (_: SecurityException) { null }
        model.value = ScooterModel.detect(devName)
        val prefs = ScooterPrefs(ctx)
        // Saves the address and name so that connectSaved can reconnect later without scanning.
        prefs.address = f.device.address; devName?.let { prefs.name = it }
        open(f.device)
    }

    /** Ręczne łączenie po zapamiętanym adresie, bez przeglądania BLE. */
    fun connectSaved(): Boolean {
        val prefs = ScooterPrefs(ctx)
        val address = prefs.address ?: return false
        val manager = ctx.getSystemService(BluetoothManager::class.java) ?: return false
        val adapter = manager.adapter ?: return false
        val device = try {
            adapter.getRemoteDevice(address)
        } catch (_: Exception) {
            return false
        }
        advertInfo = "Zapamiętana hulajnoga: ${prefs.name ?: "(bez nazwy)"} $address"
        reconnect?.cancel(); reconnect = null; retried = false
        closedByUser = false
        lastRssi = null
        // The saved name stands in for the advertised one, both for model detection and for
        // deriving the encryption key.
        lastDev = device; devName = prefs.name
        model.value = ScooterModel.detect(prefs.name)
        open(device)
        return true
    }

    /** Zmienia jednostki wyświetlacza przez rejestr FunBool (0x7D). */
    suspend fun setDisplayMiles(miles: Boolean): Boolean? {
        // Returns null unless the protocol is Ninebot and FunBool could be read. When the
        // requested unit is already set it returns immediately and writes nothing.
        if (protocol.value != "ninebot") return null
        val reply = askNb(target.value, NinebotFrame.REG_FUNBOOL, 2, 1500) ?: return null
        val current = reply.value().toInt()
        val proposed = NinebotFrame.withMiles(current, miles)
        note("FunBool 0x%04X → 0x%04X".format(current, proposed))
        if (proposed == current) return miles
        // Any write result other than one whose ok is true counts as failure and yields null.
        if (!command(NinebotFrame.REG_FUNBOOL, proposed).ok) return null
        return miles
    }

    internal fun open(dev: BluetoothDevice, autoConnect: Boolean = false) {
        // The old connection is closed before resetSession, so late events from it find a
        // different gatt and are ignored.
        try { gatt?.close() } catch (_: Exception) {}
        resetSession()
        state.value = "Łączenie z ${dev.name ?: dev.address}…"
        gatt = dev.connectGatt(ctx, autoConnect, cb, BluetoothDevice.TRANSPORT_LE)
    }

    /** Czyści stan sesji przed próbą połączenia, żeby nie zostały
     *  wartości z poprzedniej sesji. */
    private fun resetSession() {
        // Each connection attempt gets a new report identifier.
        reportSession = UUID.randomUUID().toString()
        handshake?.cancel(); handshake = null
        poll?.cancel()
        detailsPoll?.cancel()
        connected.value = false
        ready.value = false
        protocol.value = ""
        serial.value = null
        battery.value = null
        speed.value = null
        mileage.value = null
        range.value = null
        mode.value = null
        cruise.value = null
        light.value = null
        // Dropping waiting means that a request still in flight can no longer be completed, so its
        // ask returns null when its timeout expires.
        queue.clear(); writing = false; waiting = null
        crypto = null; encrypted.value = false
        bytesSeen = 0; framesSeen = 0
        services.clear(); rx = null
        // Fresh facts for the new attempt, keeping the signal strength of the chosen
        // advertisement.
        facts = ScooterDiagnosis.Facts().also { it.rssi = lastRssi }
        diagnosis.value = null
    }

    fun disconnect() {
        closedByUser = true
        // An open ride is closed and saved before the link goes down.
        if (ride.value != null) finishRide()
        reconnect?.cancel(); reconnect = null
        handshake?.cancel(); handshake = null
        poll?.cancel()
        detailsPoll?.cancel()
        connected.value = false
        // close can throw on some stacks, and the user-facing state must still end up
        // disconnected.
        try { gatt?.close() } catch (_: Exception) {}
        gatt = null
        state.value = "Rozłączono"
    }

    fun release() {
        disconnect()
        scope.cancel()
    }

    internal fun onChannelReady() {
        // Repeated ready signals for the same connection start the protocol search only once.
        if (connected.value) return
        connected.value = true
        state.value = "Połączono – szukam protokołu hulajnogi…"
        handshake?.cancel()
        handshake = scope.launch { start() }
    }

    internal fun onBytes(v: ByteArray) {
        bytesSeen += v.size
        note("◀ " + hex(v))
        val replies = ArrayList<NinebotFrame.Reply>()
        // A local copy, so the choice between the encrypted and plain paths stays fixed for the
        // whole chunk.
        val c = crypto
        if (c != null) {
            // The assembler collects encrypted frames across chunks. A frame that fails to decrypt
            // is logged and skipped, and the frames after it are still processed.
            for (frame in pEnc.feed(v)) {
                val plain = try {
                    c.decrypt(frame)
                } catch (e: Exception) {
                    note("błąd odszyfrowania: ${e.message}")
                    continue
                }
                note("◀🔓 " + hex(plain))
                NinebotCrypto.toReply(plain)?.let { replies.add(it) }
            }
        } else {
            // Without encryption the same bytes go to both parsers, and replies from either can
            // satisfy the pending request.
            replies.addAll(pNinebot.feed(v) + pXiaomi.feed(v))
        }
        for (r in replies) {
            framesSeen++
            // odpowiedzi na klucz, które przyszły już po jego przyjęciu
            if (facts.keyOk && facts.pairTries > 0 && r.cmd == 0x5C) facts.lateKeyReplies++
            val w = waiting
            // Only the currently registered request can be completed, so replies that nobody waits
            // for are just counted and logged.
            if (w != null && w.first(r)) w.second.complete(r)
        }
    }

    @Suppress("DEPRECATION")
    internal fun pump() {
        // Only one GATT write is in flight at a time, and the next piece waits until writing is
        // cleared.
        if (writing) return
        val chunk = queue.removeFirstOrNull() ?: return
        val ch = rx ?: return
        writing = true
        val write = ++writeCount
        // Uses an acknowledged write when the characteristic supports it and falls back to
        // write-without-response otherwise.
        ch.writeType = if ((ch.properties and BluetoothGattCharacteristic.PROPERTY_WRITE) != 0)
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        else BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        ch.value = chunk
        note("▶ " + hex(chunk))
        if (gatt?.writeCharacteristic(ch) == true) {
            // gdyby potwierdzenie tego zapisu nie przyszło, kolejka rusza dalej po 300 ms
            scope.launch {
                delay(300)
                // The 300 ms fallback fires only if this same write is still marked in flight. A
                // newer write increments writeCount and makes this timer a no-op.
                if (writing && write == writeCount) {
                    writing = false
                    pump()
                }
            }
        } else {
            // When the stack refuses the write, writing is cleared and the piece is not retried
            // here, so the queue waits for the next pump call.
            writing = false
        }
    }

    // With encryption active, the last two bytes of the plain frame are dropped before encrypting,
    // so a 10-byte frame is encrypted from its first 8 bytes.
    private fun send(plain: ByteArray) {
        var out = plain
        val c = crypto
        if (c != null) {
            // szyfrowana ramka idzie bez dwóch końcowych bajtów sumy kontrolnej
            note("▶🔒 " + hex(plain.copyOf(plain.size - 2)))
            out = c.encrypt(plain.copyOf(plain.size - 2))
        }
        // Splits the frame into pieces of at most 20 bytes, so a 45-byte frame is queued as 20, 20
        // and 5 bytes.
        for (part in out.toList().chunked(20)) queue.addLast(part.toByteArray())
        pump()
    }

    // Matches the reply by register number only. Returns null on timeout, and the finally block
    // clears waiting even when the coroutine is cancelled.
    private suspend fun ask(frame: ByteArray, reg: Int, timeout: Long = 1200): NinebotFrame.Reply? =
        io.withLock {
            val d = CompletableDeferred<NinebotFrame.Reply>()
            waiting = Pair({ r: NinebotFrame.Reply -> r.reg == reg }, d)
            send(frame)
            try {
                withTimeoutOrNull(timeout) { awaitAskReply(d) }
            } finally {
                waiting = null
            }
        }

    // Same as ask, but the caller supplies the match predicate. The handshake uses it to match by
    // command, and command() uses it to match write replies.
    private suspend fun askCmd(
        frame: ByteArray,
        timeout: Long,
        match: (NinebotFrame.Reply) -> Boolean,
    ): NinebotFrame.Reply? =
        io.withLock {
            val d = CompletableDeferred<NinebotFrame.Reply>()
            waiting = match to d
            send(frame)
            try {
                withTimeoutOrNull(timeout) { awaitAskCmdReply(d) }
            } finally {
                waiting = null
            }
        }

    /** Klucz aplikacji dla danej hulajnogi; tworzony losowo przy pierwszym użyciu. */
    private fun appKey(): ByteArray {
        // Keys are stored per device address, or under "key_x" when no device is known. They are
        // kept as 32 hex characters without spaces and reused on every later handshake with the
        // same address.
        val sp: SharedPreferences = ctx.getSharedPreferences("ninebot_keys", Context.MODE_PRIVATE)
        val key = "key_" + (lastDev?.address ?: "x")
        val saved = sp.getString(key, null)
        if (saved != null) return NinebotCrypto.hex(saved)
        val b = ByteArray(16)
        SecureRandom().nextBytes(b)
        sp.edit().putString(key, hex(b).replace(" ", "")).apply()
        return b
    }

    /** Uzgadnianie szyfrowania Ninebot: INIT, przekazanie klucza, PAIR. */
    private suspend fun encryptedHandshake(): Boolean {
        val name = devName
        facts.encryptedTried = true
        // Without a device name the handshake gives up at once and records noName for the
        // diagnosis.
        if (name.isNullOrEmpty()) {
            facts.noName = true
            note("szyfrowanie: brak nazwy urządzenia – nie da się wyliczyć klucza")
            return false
        }
        state.value = "Szyfrowanie Ninebot: uzgadnianie (1/3)…"

        // 1. INIT, na przemian nadawca 0x3E i 0x3D
        var reply: NinebotFrame.Reply? = null
        var sender = NinebotFrame.APP
        // Up to four INIT attempts that alternate the sender APP, PC, APP, PC. Each attempt
        // recreates crypto from the name. The sender that answered is kept for the later steps.
        for (attempt in 0 until 4) {
            if (!connected.value) return false
            facts.initTries++
            sender = if (attempt % 2 == 0) NinebotFrame.APP else NinebotFrame.PC
            crypto = NinebotCrypto(name)
            pEnc.feed(ByteArray(0))
            reply = askCmd(NinebotFrame.build(NinebotFrame.ES_BLE, NinebotFrame.CMD_INIT, 0, ByteArray(0), sender), 1500) {
                it.cmd == NinebotFrame.CMD_INIT
            }
            if (reply != null) {
                note("szyfrowanie: INIT przyjęty, nadawca 0x%02X".format(sender))
                break
            }
        }
        // The INIT reply must carry at least 16 bytes. The first 16 become the BLE data, and the
        // remainder is both parsed for the serial and reused as the PAIR payload.
        if (reply == null || reply.data.size < 16) {
            crypto = null
            note("szyfrowanie: brak odpowiedzi na INIT")
            return false
        }
        facts.initOk = true
        val bleData = reply.data.copyOfRange(0, 16)
        val rest = reply.data.copyOfRange(16, reply.data.size)
        // Keeps only bytes 32 to 126, so non-printable bytes in the remainder are left out of the
        // serial.
        serial.value = String(rest.filter { it >= 32 && it < 127 }.toByteArray(), Charsets.US_ASCII)
        crypto?.setBleData(bleData)

        // 2. klucz aplikacji; hulajnoga przyjmuje go po naciśnięciu przycisku
        val key = appKey()
        var accepted = false
        // Up to 15 key attempts at 2 s each. The hint to press the power button appears from the
        // third attempt onward.
        for (attempt in 0 until 15) {
            if (!connected.value) return false
            state.value = "Szyfrowanie Ninebot: parowanie (2/3)…" +
                    (if (attempt > 1) " NACIŚNIJ przycisk zasilania na hulajnodze" else "")
            facts.keyTries++
            val r = askCmd(NinebotFrame.build(NinebotFrame.ES_BLE, 0x5C, 0, key, sender), 2000) { it.cmd == 0x5C }
            if (r != null) {
                // A reply with reg 1 means the key was accepted. Any other reply is counted as
                // waiting for the button, and the loop tries again.
                if (r.reg == 1) {
                    crypto?.setAppData(key)
                    facts.keyOk = true
                    accepted = true
                    break
                }
                facts.keyWaitButton++
            }
        }
        if (!accepted) {
            note("szyfrowanie: hulajnoga nie przyjęła klucza (nie naciśnięto przycisku?)")
            state.value = "Nie sparowano – naciśnij przycisk zasilania na hulajnodze, gdy aplikacja o to prosi"
            return false
        }

        // 3. PAIR kluczem aplikacji, potem BLE, z obydwoma nadawcami
        state.value = "Szyfrowanie Ninebot: potwierdzanie (3/3)…"
        // Order: app key with the INIT sender, app key with the other sender, then the BLE key
        // with both senders. Each combination gets two tries, so at most 8 PAIR requests are sent.
        for (useApp in listOf(true, false)) {
            for (pairSender in listOf(sender, if (sender == NinebotFrame.APP) NinebotFrame.PC else NinebotFrame.APP)) {
                crypto?.useAppKey(useApp)
                note("szyfrowanie: PAIR kluczem " + (if (useApp) "aplikacji" else "BLE") +
                        ", nadawca 0x%02X".format(pairSender))
                for (attempt in 0 until 2) {
                    if (!connected.value) return false
                    facts.pairTries++
                    val r = askCmd(NinebotFrame.build(NinebotFrame.ES_BLE, 0x5D, 0, rest, pairSender), 2000) { it.cmd == 0x5D }
                    if (r != null && r.reg == 1) {
                        encrypted.value = true
                        facts.pairOk = true
                        note("szyfrowanie: zalogowano")
                        return true
                    }
                    // A rejection code is recorded, and the loop still moves on to the next
                    // combination.
                    if (r != null) {
                        facts.pairRejected = r.reg
                        note("szyfrowanie: PAIR odrzucony (0x%02X)".format(r.reg))
                    }
                }
            }
        }

        // bez potwierdzenia PAIR: sprawdzenie, czy odczyt mimo to działa
        for (useApp in listOf(true, false)) {
            for (s in listOf(NinebotFrame.APP, NinebotFrame.PC)) {
                if (!connected.value) return false
                crypto?.useAppKey(useApp)
                src = s
                val r = askNb(NinebotFrame.ES_CONTROL, NinebotFrame.REG_BATTERY, 2, 1500)
                if (r != null) {
                    battery.value = r.value().toInt()
                    encrypted.value = true
                    facts.readOk = true
                    note(("szyfrowanie: odczyt działa bez PAIR (klucz " + (if (useApp) "aplikacji" else "BLE") +
                            ", nadawca 0x%02X)").format(s))
                    return true
                }
            }
        }
        // Restores the default sender after every fallback read has failed.
        src = NinebotFrame.APP
        note("szyfrowanie: brak potwierdzenia PAIR")
        return false
    }

    private suspend fun askNb(dst: Int, reg: Int, bytes: Int, timeout: Long = 1200): NinebotFrame.Reply? =
        ask(NinebotFrame.read(dst, reg, bytes, src), reg, timeout)

    // Finalises a successful probe. It records the protocol and board, diagnoses, sets ready,
    // uploads the report, and then either starts polling or does a single refresh.
    private fun found(style: String, dst: Int, via: String) {
        protocol.value = style
        target.value = dst
        state.value = if (style == "ninebot") {
            "Połączono – ${model.value.label}, protokół Ninebot (${if (encrypted.value) "szyfrowany" else "jawny"}), płyta 0x%02X"
                .format(dst)
        } else {
            "Połączono – protokół Xiaomi (0x55AA)"
        }
        note("Znaleziono: $style, płyta 0x%02X, $via".format(dst))
        facts.plainFound = !encrypted.value
        // The encrypted path passes a via text containing "bez odpowiedzi" when no test read
        // answered, and that marks readyWithoutReads for the diagnosis.
        if (via.contains("bez odpowiedzi")) facts.readyWithoutReads = true
        diagnose()
        ready.value = true
        uploadConnectionReport()
        if (pollingEnabled) startPolling() else scope.launch { refresh() }
    }

    /** Szukanie protokołu: szybka próba, szyfrowanie, jawny Ninebot, Xiaomi. */
    private suspend fun start() {
        src = NinebotFrame.APP
        // A short 700 ms battery read with the default sender handles scooters that answer plain
        // Ninebot at once, before any encryption attempt.
        val quick = askNb(NinebotFrame.ES_CONTROL, NinebotFrame.REG_BATTERY, 2, 700)
        if (quick != null) {
            battery.value = quick.value().toInt()
            found("ninebot", NinebotFrame.ES_CONTROL, "szybka próba")
            return
        }
        if (!connected.value) return

        // After a successful handshake it looks for a board that answers, trying sender APP and
        // then PC against ES_CONTROL and ES_BATT. Each try reads battery and then the BMS percent.
        if (encryptedHandshake()) {
            for (s in listOf(NinebotFrame.APP, NinebotFrame.PC)) {
                for (dst in listOf(NinebotFrame.ES_CONTROL, NinebotFrame.ES_BATT)) {
                    src = s
                    val r = askNb(dst, NinebotFrame.REG_BATTERY, 2, 1500) ?: askNb(dst, NinebotFrame.REG_BMS_PERCENT, 2, 1500)
                    if (r != null) {
                        found("ninebot", dst, "szyfrowany, nadawca 0x%02X".format(s))
                        return
                    }
                }
            }
            src = NinebotFrame.APP
            // Even when nothing answered, the link is declared ready on ES_CONTROL, because the
            // handshake itself succeeded.
            found("ninebot", NinebotFrame.ES_CONTROL, "szyfrowany, odczyty bez odpowiedzi")
            return
        }

        // The handshake failed, so any half-built crypto is dropped and the plain probes go out
        // unencrypted.
        crypto = null
        encrypted.value = false
        if (!connected.value) return
        val dsts = listOf(NinebotFrame.ES_CONTROL, NinebotFrame.ES_BLE, NinebotFrame.ES_BATT, 0x01, 0x02, 0x03)
        val regs = listOf(NinebotFrame.REG_BATTERY to 2, NinebotFrame.REG_SERIAL to 14)
        // The progress total is 6 boards × 2 senders × 2 registers + 2 Xiaomi reads = 26 steps.
        val total = dsts.size * 2 * regs.size + 2
        var step = 0
        for (s in listOf(NinebotFrame.APP, NinebotFrame.PC)) {
            for (dst in dsts) {
                for ((reg, len) in regs) {
                    if (!connected.value) return
                    step++
                    state.value = "Sprawdzam protokół Ninebot ($step/$total)…"
                    src = s
                    val r = askNb(dst, reg, len, 600)
                    if (r != null) {
                        if (reg == NinebotFrame.REG_SERIAL) serial.value = r.text()
                        found("ninebot", dst, "nadawca 0x%02X, rejestr 0x%02X".format(s, reg))
                        return
                    }
                }
            }
        }
        src = NinebotFrame.APP
        // Two Xiaomi reads at board 0x20 follow, continuing the same step counter. A battery reply
        // sets battery, and the other read sets the serial.
        for ((reg, len) in listOf(0x22 to 2, 0x10 to 14)) {
            if (!connected.value) return
            step++
            state.value = "Sprawdzam protokół Xiaomi ($step/$total)…"
            val r = ask(XiaomiFrame.read(0x20, reg, len), reg, 700)
            if (r != null) {
                if (reg == 0x22) battery.value = r.value().toInt() else serial.value = r.text()
                found("xiaomi", 0x20, "rejestr 0x%02X".format(reg))
                return
            }
        }
        if (!connected.value) return
        state.value = "Sprawdzam, czy hulajnoga używa szyfrowania…"
        // A final INIT frame is sent and its result is ignored; the wait only gives the scooter a
        // chance to answer while the byte and frame counters run. The diagnosis then explains the
        // failure.
        ask(NinebotFrame.init(), 0, 900)
        state.value = "Nie połączono: ${diagnose().title} – wyjaśnienie niżej"
    }

    private fun startPolling() {
        poll?.cancel()
        detailsPoll?.cancel()
        poll = scope.launch {
            // Each loop stops as soon as the link drops or ready is cleared. The wait after each
            // speed read depends on how long that read took.
            while (isActive && connected.value && ready.value) {
                val t0 = SystemClock.elapsedRealtime()
                refreshSpeed()
                delay(ScooterLiveRules.waitAfterRead(SystemClock.elapsedRealtime() - t0))
            }
        }
        // pozostałe wartości po jednej, kolejno według DETAIL_ORDER
        detailsPoll = scope.launch {
            // Details start 1 s after speed polling. i % 6 cycles battery, mileage, range, mode,
            // light, cruise, one register per interval.
            delay(1000)
            var i = 0
            while (isActive && connected.value && ready.value) {
                refreshDetail(i % DETAIL_ORDER.size)
                i++
                delay(ScooterLiveRules.DETAIL_INTERVAL_MS)
            }
        }
    }

    private suspend fun refreshSpeed(): Boolean = telemetryIo.withLock {
        // Speed is read only on Ninebot. For Xiaomi it returns false at once, so the speed loop
        // only waits.
        if (!connected.value || !ready.value || protocol.value != "ninebot") return@withLock false
        val r = askNb(target.value, NinebotFrame.REG_SPEED, 2, ScooterLiveRules.SPEED_TIMEOUT_MS)
        // A timed-out read clears the speed instead of keeping an old value.
        speed.value = r?.let { NinebotFrame.speedKmh(it.value()) }
        saveTelemetry()
        r != null
    }

    // Takes no lock, so a detail read can interleave with a speed read. Both still serialise on
    // io. On Xiaomi every call reads only the battery.
    private suspend fun refreshDetail(index: Int) {
        if (!connected.value || !ready.value) return
        if (protocol.value == "xiaomi") {
            val r = ask(XiaomiFrame.read(0x20, 0x22, 2), 0x22, 250)
            battery.value = ScooterBattery.percent(r?.value()?.toInt())
            saveTelemetry()
            return
        }
        val reg = DETAIL_ORDER[index]
        // Mileage is read as 4 bytes and the rest as 2. Raw 12345 becomes 12.345 km of mileage,
        // and raw 1530 becomes 15.3 km of range.
        val r = askNb(target.value, reg, if (reg == NinebotFrame.REG_MILEAGE) 4 else 2, 250)
        if (r != null) {
            when (reg) {
                NinebotFrame.REG_RANGE -> range.value = r.value() / 100.0
                NinebotFrame.REG_MODE -> mode.value = r.value().toInt()
                NinebotFrame.REG_LIGHT -> light.value = r.value().toInt()
                NinebotFrame.REG_CRUISE -> cruise.value = r.value().toInt()
                NinebotFrame.REG_BATTERY -> battery.value = ScooterBattery.percent(r.value().toInt())
                NinebotFrame.REG_MILEAGE -> mileage.value = r.value() / 1000.0
            }
        }
        saveTelemetry()
    }

    // Stores the latest values for the widget. A missing battery is stored as -1, and the update
    // time is 0 when battery, speed, mileage and range are all null.
    internal fun saveTelemetry() {
        val prefs = ScooterPrefs(ctx)
        prefs.battery = ScooterBattery.percent(battery.value) ?: -1
        prefs.speed = speed.value
        prefs.mileage = mileage.value
        prefs.range = range.value
        prefs.updatedAt = if (battery.value == null && speed.value == null && mileage.value == null &&
            range.value == null) 0L else System.currentTimeMillis()
        // Each save also feeds ride tracking and battery notifications, so every poll step drives
        // them.
        trackRide(prefs.miles)
        ScooterWidget.updateAll(ctx)
    }

    // Samples are taken only while the link is connected and ready. When the store reports a
    // finished ride, it is announced through rideSaved.
    private fun trackRide(miles: Boolean) {
        if (!connected.value || !ready.value) return
        val store = ScooterRideStore(ctx)
        val done = store.feed(
            ScooterRideRules.Sample(System.currentTimeMillis(), speed.value, mileage.value, battery.value)
        )
        ride.value = store.current
        if (done != null) rideSaved(done, miles)
        ScooterBatteryNotifier.check(ctx, battery.value, range.value, miles)
    }

    // Ends the current ride unconditionally. historyVersion rises here and again in rideSaved when
    // a ride was actually stored, so it can rise by 2.
    fun finishRide(): ScooterRide? {
        val done = ScooterRideStore(ctx).finishNow()
        ride.value = null
        historyVersion.value = historyVersion.value + 1
        if (done != null) rideSaved(done, ScooterPrefs(ctx).miles)
        ScooterWidget.updateAll(ctx)
        return done
    }

    // Closes the ride only if the store considers it idle at the current time, then mirrors the
    // store's current ride.
    fun finishIdleRide() {
        val done = ScooterRideStore(ctx).finishIfIdle(System.currentTimeMillis())
        if (done != null) rideSaved(done, ScooterPrefs(ctx).miles)
        ride.value = ScooterRideStore(ctx).current
    }

    private fun rideSaved(r: ScooterRide, miles: Boolean) {
        historyVersion.value = historyVersion.value + 1
        note("przejazd zapisany w historii")
        ScooterRideNotifier.summary(ctx, r, miles)
    }

    /** Pełny odczyt telemetrii; true, gdy udało się odczytać choć jedną wartość. */
    suspend fun refresh(): Boolean = telemetryIo.withLock {
        if (!connected.value || !ready.value) return@withLock false
        if (protocol.value == "xiaomi") {
            // For Xiaomi only the battery is read, and the other values are cleared.
            val r = ask(XiaomiFrame.read(0x20, 0x22, 2), 0x22)
            battery.value = ScooterBattery.percent(r?.value()?.toInt())
            speed.value = null
            mileage.value = null
            range.value = null
            saveTelemetry()
            return@withLock battery.value != null
        }
        val kmh = askNb(target.value, NinebotFrame.REG_SPEED, 2, ScooterLiveRules.SPEED_TIMEOUT_MS)
            ?.let { NinebotFrame.speedKmh(it.value()) }
        speed.value = kmh
        saveTelemetry()
        // If the main board gives no battery value, it falls back to the BMS percent read from
        // ES_BATT.
        val bat = (askNb(target.value, NinebotFrame.REG_BATTERY, 2) ?: askNb(NinebotFrame.ES_BATT, NinebotFrame.REG_BMS_PERCENT, 2))
            ?.value()?.toInt()
        val km = askNb(target.value, NinebotFrame.REG_MILEAGE, 4)?.let { it.value() / 1000.0 }
        val rangeKm = askNb(target.value, NinebotFrame.REG_RANGE, 2)?.let { it.value() / 100.0 }
        askNb(target.value, NinebotFrame.REG_MODE, 2)?.let { mode.value = it.value().toInt() }
        askNb(target.value, NinebotFrame.REG_CRUISE, 2)?.let { cruise.value = it.value().toInt() }
        askNb(target.value, NinebotFrame.REG_LIGHT, 2)?.let { light.value = it.value().toInt() }
        battery.value = ScooterBattery.percent(bat)
        speed.value = kmh
        mileage.value = km
        range.value = rangeKm
        saveTelemetry()
        battery.value != null || kmh != null || km != null || rangeKm != null
    }

    /** Zapis rejestru bez czekania na odpowiedź. */
    fun write(reg: Int, value: Int) {
        // Sent without waiting for a reply, and silently skipped for any protocol other than
        // Ninebot.
        if (protocol.value == "ninebot") send(NinebotFrame.write(target.value, reg, value, src))
    }

    /** Zapis z potwierdzeniem; przy [verify] wartość jest odczytywana z powrotem. */
    suspend fun command(reg: Int, value: Int, verify: Boolean = reg != NinebotFrame.REG_LOCK && reg != NinebotFrame.REG_UNLOCK): WriteResult {
        if (protocol.value != "ninebot" || !connected.value) return WriteResult.OFFLINE
        // Tries an acknowledged write first and waits up to 1.5 s for a matching write reply.
        val ack = askCmd(NinebotFrame.writeAck(target.value, reg, value, src), 1500) {
            NinebotFrame.isWriteReply(it, reg)
        }
        if (ack == null) {
            // brak potwierdzenia: zwykły zapis bez odpowiedzi
            write(reg, value)
            delay(300)
        }
        var readBack: Int? = null
        if (verify) {
            // Up to three read-backs, waiting 250 ms and then 400 ms each time. It stops early
            // once the value read matches.
            for (attempt in 0 until 3) {
                delay(if (attempt == 0) 250L else 400L)
                askNb(target.value, reg, 2, 1200)?.let { readBack = it.value().toInt() }
                if (readBack == value) break
            }
        }
        // For example, a verified write whose read-back differs but which was acknowledged gives
        // ACKED. An unacknowledged, unverified write gives IGNORED even though the plain write was
        // sent.
        val result = when {
            verify && readBack == value -> WriteResult.CONFIRMED
            ack != null && !verify -> WriteResult.CONFIRMED
            ack != null -> WriteResult.ACKED
            else -> WriteResult.IGNORED
        }
        // A read-back value updates the matching UI state even when it differs from the requested
        // value.
        readBack?.let {
            when (reg) {
                NinebotFrame.REG_MODE -> mode.value = it
                NinebotFrame.REG_LIGHT -> light.value = it
                NinebotFrame.REG_CRUISE -> cruise.value = it
            }
        }
        note("zapis 0x%02X = %d → %s%s".format(reg, value, result.name, readBack?.let { " (odczyt $it)" } ?: ""))
        return result
    }

    /** Zmiana trybu jazdy krok po kroku, według ścieżki z NinebotFrame.modePath. */
    suspend fun setModeStepwise(targetMode: Int): ModeSwitch {
        if (protocol.value != "ninebot" || !connected.value) {
            return ModeSwitch(targetMode, emptyList(), 0, WriteResult.OFFLINE, null)
        }
        // The current mode is read first, and null is passed on when the read fails. modePath
        // decides which intermediate modes to step through.
        val current = askNb(target.value, NinebotFrame.REG_MODE, 2, 1200)?.value()?.toInt()
        if (current != null) mode.value = current
        // A null path means no route, and the result is IGNORED with no steps taken.
        val path = NinebotFrame.modePath(current, targetMode)
            ?: return ModeSwitch(targetMode, emptyList(), 0, WriteResult.IGNORED, current)
        note("zmiana trybu: ${NinebotFrame.modeName(current)} → ${NinebotFrame.modeName(targetMode)}, kroki: " +
                (if (path.isEmpty()) "brak" else path.joinToString(" → ") { NinebotFrame.modeName(it) }))
        var now = current
        for ((step, m) in path.withIndex()) {
            val r = command(NinebotFrame.REG_MODE, m)
            now = mode.value
            // Each step must be CONFIRMED and leave mode equal to that step. For a path [1, 2]
            // that fails on the second step, the result reports step 1.
            if (r != WriteResult.CONFIRMED || now != m) {
                note("zmiana trybu przerwana na kroku ${step + 1}/${path.size}: ${r.name}, odczyt " +
                        NinebotFrame.modeName(now))
                return ModeSwitch(targetMode, path, step, r, now)
            }
            delay(300)
        }
        return ModeSwitch(targetMode, path, path.size, WriteResult.CONFIRMED, now)
    }

    /** Odczyt rejestrów ustawień 0x70–0x7F. */
    suspend fun dumpSettings(): Map<Int, Int> {
        val out = LinkedHashMap<Int, Int>()
        if (protocol.value != "ninebot") return out
        // Reads the 16 registers 0x70 to 0x7F one by one. Registers that do not answer are simply
        // absent from the map, which keeps read order.
        for (reg in 0x70 until 0x80) {
            askNb(target.value, reg, 2, 800)?.let { out[reg] = it.value().toInt() }
        }
        note("zrzut ustawień: " + out.entries.joinToString { "%02X=%04X".format(it.key, it.value) })
        return out
    }

    // --- NIE MA POŁĄCZENIA: powód ------------------------------------------

    private var bytesSeen = 0
    private var framesSeen = 0

    /** Zbiera dane i zapisuje aktualne objaśnienie. */
    fun diagnose(): ScooterDiagnosis.Result {
        facts.bytesSeen = bytesSeen
        facts.framesSeen = framesSeen
        facts.serial = serial.value
        val r = ScooterDiagnosis.explain(facts)
        diagnosis.value = r
        note("wyjaśnienie: ${r.title}")
        return r
    }

    /** Raport użytkownika: wyjaśnienie, dane techniczne i pełny dziennik. */
    fun report(): String = buildString {
        appendLine("== Raport hulajnogi (ExampleApp) ==")
        appendLine("Telefon: ${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
        appendLine(advertInfo.ifEmpty { "Nie wybrano urządzenia" })
        appendLine("Stan: ${state.value}")
        appendLine("-- Wyjaśnienie --")
        // Uses the stored explanation when one exists, and otherwise computes one, which also logs
        // it.
        appendLine((diagnosis.value ?: diagnose()).asText())
        appendLine("-- Szczegóły --")
        appendLine("Protokół: ${protocol.value.ifEmpty { "nie rozpoznano" }}, płyta 0x%02X, nadawca 0x%02X"
            .format(target.value, src))
        // Checks the strongest state first: logged in, then key accepted, then INIT answered, then
        // only tried.
        val enc = when {
            encrypted.value -> "tak (zalogowano)"
            facts.keyOk -> "tak – klucz przyjęty, ale bez potwierdzenia logowania (PAIR)"
            facts.initOk -> "tak – rozpoczęte, klucz nieprzyjęty"
            facts.encryptedTried -> "próbowano – brak odpowiedzi"
            else -> "nie"
        }
        appendLine("Model: ${model.value.label}")
        appendLine("Szyfrowanie: $enc, nazwa do klucza: ${devName ?: "brak"}")
        appendLine("Odebrano bajtów: $bytesSeen, poprawnych ramek: $framesSeen")
        appendLine("-- Usługi GATT --")
        for (s in services) appendLine(s)
        appendLine("-- Dziennik --")
        for (s in allLog) appendLine(s)
    }
}
