/*
 * Builds request frames that start with 55 aa and parses replies back out of a byte stream. build
 * puts LEN, DST, CMD and ARG in front of the data, then adds a checksum from NinebotFrame.crc, low
 * byte first. Parser keeps unused bytes in buf between feed calls, so a frame split over several
 * chunks is still found, and it returns replies in the shared NinebotFrame.Reply type.
 */
package pl.belsaro.admin

/**
 * Ramka Xiaomi: 55 aa [LEN][DST][CMD][ARG][DATA] CRC(~sum, lo,hi)
 * LEN = len(DATA) + 2; nagłówek 55 aa NIE wchodzi w LEN ani w CRC.
 * Odpowiedzi oddaje jako [NinebotFrame.Reply] (ARG = rejestr, nadawca = 0).
 */
object XiaomiFrame {
    const val CMD_READ = 0x01

    /**
     * Example: read(0x20, 0x22, 2) gives the body 03 20 01 22 02, whose bytes sum to 0x48; the
     * 16-bit complement is 0xFFB7, sent as B7 FF.
     */
    fun build(dst: Int, cmd: Int, arg: Int, data: ByteArray): ByteArray {
        val body = byteArrayOf((data.size + 2).toByte(), dst.toByte(), cmd.toByte(), arg.toByte()) + data
        val c = NinebotFrame.crc(body)
        return byteArrayOf(0x55, 0xaa.toByte()) + body + byteArrayOf(c.toByte(), (c shr 8).toByte())
    }

    fun read(dst: Int, reg: Int, bytes: Int) = build(dst, CMD_READ, reg, byteArrayOf(bytes.toByte()))

    /** Składa ramki 55 aa z kawałków; uszkodzone i obce bajty są pomijane. */
    class Parser {
        private var buf = ByteArray(0)
        fun feed(chunk: ByteArray): List<NinebotFrame.Reply> {
            buf += chunk
            val out = mutableListOf<NinebotFrame.Reply>()
            while (true) {
                // The search stops one byte before the end so it+1 stays in range, and an empty
                // buffer gives an empty range.
                val i = (0 until buf.size - 1).firstOrNull { buf[it] == 0x55.toByte() && buf[it + 1] == 0xaa.toByte() }
                // With no header found, the last byte is kept because it may be a 0x55 whose 0xaa
                // comes in the next chunk.
                if (i == null) { buf = buf.takeLast(1).toByteArray(); break }
                if (i > 0) buf = buf.copyOfRange(i, buf.size)
                if (buf.size < 3) break
                val ln = buf[2].toInt() and 0xff
                // A LEN below 2 cannot hold DST, CMD and ARG, so only this 55 aa is dropped and
                // the scan starts again.
                if (ln < 2) { buf = buf.copyOfRange(2, buf.size); continue }
                // The total is 2 header bytes, 1 LEN byte, LEN+1 bytes of DST, CMD, ARG and data,
                // and 2 checksum bytes: ln + 6.
                val total = ln + 6
                if (buf.size < total) break
                val pkt = buf.copyOfRange(2, total - 2)
                val crc = (buf[total - 2].toInt() and 0xff) or ((buf[total - 1].toInt() and 0xff) shl 8)
                if (NinebotFrame.crc(pkt) == crc) {
                    out += NinebotFrame.Reply(0, pkt[1].toInt() and 0xff, pkt[2].toInt() and 0xff,
                        pkt[3].toInt() and 0xff, pkt.copyOfRange(4, pkt.size))
                    buf = buf.copyOfRange(total, buf.size)
                } else {
                    // Only the two header bytes are dropped, so a good frame that starts inside
                    // the bad one can still be found; RulesTest relies on this.
                    buf = buf.copyOfRange(2, buf.size)
                }
            }
            return out
        }
    }
}
