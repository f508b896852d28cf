package pl.belsaro.admin

import kotlin.math.abs

/**
 * Ramka: 5a a5 [LEN][SRC][DST][CMD][REG][DATA] CRC(~sum, lo,hi)
 * LEN = len(DATA); nagłówek 5a a5 NIE wchodzi w LEN ani w CRC.
 */
object NinebotFrame {
    const val CMD_READ = 0x01
    const val CMD_WRITE_ACK = 0x02
    const val CMD_WRITE = 0x03
    const val CMD_READ_REPLY = 0x04
    const val CMD_WRITE_REPLY = 0x05
    const val CMD_INIT = 0x5B

    // logiczne adresy
    const val PC = 0x3D; const val APP = 0x3E
    const val ES_CONTROL = 0x20; const val ES_BLE = 0x21; const val ES_BATT = 0x22

    // rejestry
    const val REG_SERIAL = 0x10; const val REG_FW = 0x1A
    const val REG_MODE = 0x75; const val REG_LIGHT = 0x7A
    const val REG_LOCK = 0x70; const val REG_UNLOCK = 0x71
    const val REG_CRUISE = 0x7C; const val REG_FUNBOOL = 0x7D
    const val REG_BATTERY = 0xB4; const val REG_SPEED = 0xB5
    const val REG_MILEAGE = 0xB7
    const val REG_BMS_PERCENT = 0x32
    const val REG_RANGE = 0x25

    /** Tryby jazdy: (nazwa, wartość rejestru trybu). */
    val MODES = listOf("Eco" to 3, "Drive" to 1, "Sport" to 2, "Pieszy" to 0)
    fun modeName(v: Int?) = MODES.firstOrNull { it.second == v }?.first ?: ""

    /** Następny tryb w kolejności listy MODES (z zawinięciem);
     *  nieznany tryb → pierwszy z listy. */
    fun nextMode(v: Int?): Int {
        val i = MODES.indexOfFirst { it.second == v }
        return if (i < 0) MODES[0].second else MODES[(i + 1) % MODES.size].second
    }

    /** Ścieżka kliknięć (wartości docelowych) z bieżącego trybu do celu.
     *  Nieznany/nieobsługiwany tryb → null. */
    fun modePath(from: Int?, to: Int): List<Int>? {
        if (MODES.none { it.second == to }) return null
        if (MODES.none { it.second == from }) return null
        var cur = from ?: return null
        val out = mutableListOf<Int>()
        while (cur != to && out.size < MODES.size) {
            cur = nextMode(cur)
            out += cur
        }
        return out
    }

    /** Bit 0x0010 FUNBOOL = jednostki mile (1) / km (0). */
    const val UNITS_BIT = 0x0010

    /** Surowa prędkość to int16 ze znakiem (ujemna przy jeździe do tyłu); zwracana jest wartość bezwzględna. */
    fun speedKmh(raw: Long): Double = abs(raw.toShort().toInt()) / 10.0

    fun crc(body: ByteArray): Int = body.sumOf { it.toInt() and 0xff }.inv() and 0xffff

    fun build(dst: Int, cmd: Int, reg: Int, data: ByteArray, src: Int = APP): ByteArray {
        val body = byteArrayOf(data.size.toByte(), src.toByte(), dst.toByte(), cmd.toByte(), reg.toByte()) + data
        val c = crc(body)
        return byteArrayOf(0x5a, 0xa5.toByte()) + body + byteArrayOf(c.toByte(), (c shr 8).toByte())
    }

    fun read(dst: Int, reg: Int, bytes: Int, src: Int = APP) =
        build(dst, CMD_READ, reg, byteArrayOf(bytes.toByte()), src)

    /** Wartość 16-bitowa, młodszy bajt pierwszy (tak jak czyta ją [Reply.value]). */
    private fun le16(value: Int) = byteArrayOf(value.toByte(), (value shr 8).toByte())

    fun write(dst: Int, reg: Int, value: Int, src: Int = APP): ByteArray =
        build(dst, CMD_WRITE, reg, le16(value), src)
    fun writeAck(dst: Int, reg: Int, value: Int, src: Int = APP): ByteArray =
        build(dst, CMD_WRITE_ACK, reg, le16(value), src)
    fun init(src: Int = PC) = build(ES_BLE, CMD_INIT, 0, byteArrayOf(), src)

    class Reply(val src: Int, val dst: Int, val cmd: Int, val reg: Int, val data: ByteArray) {
        fun value(): Long = data.foldRight(0L) { b, acc -> (acc shl 8) or (b.toLong() and 0xff) }
        fun text() = String(data.filter { it in 0x20..0x7e }.toByteArray(), Charsets.US_ASCII)
    }

    /** Czy odpowiedź potwierdza zapis rejestru `reg`: 0x05 z rejestrem 0 lub `reg`,
     *  albo 0x02 z rejestrem `reg`. */
    fun isWriteReply(r: Reply, reg: Int): Boolean =
        (r.cmd == CMD_WRITE_REPLY && (r.reg == 0 || r.reg == reg)) ||
        (r.cmd == CMD_WRITE_ACK && r.reg == reg)

    /** Które rejestry zmieniły się między snapshotami: (reg, przed to po, xor). */
    fun diff(a: Map<Int, Int>, b: Map<Int, Int>): List<Triple<Int, Pair<Int, Int>, Int>> =
        (a.keys intersect b.keys).sorted()
            .filter { a[it] != b[it] }
            .map { Triple(it, a[it]!! to b[it]!!, a[it]!! xor b[it]!!) }

    /** Rejestr FUNBOOL: ustaw bit MILES (1=mile, 0=km), reszta bez zmian (wynik przycięty do 16 bitów przy kasowaniu). */
    fun withMiles(funBool: Int, miles: Boolean): Int =
        if (miles) funBool or UNITS_BIT else funBool and 0xffef

    /** Parser w jawnym tekście (po deszyfrowaniu). */
    class Parser {
        private var buf = ByteArray(0)
        fun feed(chunk: ByteArray): List<Reply> {
            buf += chunk
            val out = mutableListOf<Reply>()
            while (true) {
                val i = (0 until buf.size - 1).firstOrNull { buf[it] == 0x5a.toByte() && buf[it + 1] == 0xa5.toByte() }
                if (i == null) { buf = buf.takeLast(1).toByteArray(); break }
                if (i > 0) buf = buf.copyOfRange(i, buf.size)
                if (buf.size < 3) break
                val ln = buf[2].toInt() and 0xff
                if (7 + ln + 2 > 120) { buf = buf.copyOfRange(2, buf.size); continue }
                val total = 7 + ln + 2
                if (buf.size < total) break
                val pkt = buf.copyOfRange(2, 7 + ln)
                val crc = (buf[7 + ln].toInt() and 0xff) or ((buf[8 + ln].toInt() and 0xff) shl 8)
                if (NinebotFrame.crc(pkt) == crc) {
                    out += Reply(pkt[1].toInt() and 0xff, pkt[2].toInt() and 0xff,
                                 pkt[3].toInt() and 0xff, pkt[4].toInt() and 0xff, pkt.copyOfRange(5, pkt.size))
                    buf = buf.copyOfRange(total, buf.size)
                } else {
                    buf = buf.copyOfRange(2, buf.size)
                }
            }
            return out
        }
    }
}
