/*
 * Encrypts and decrypts framed BLE messages under a 16-byte AES session key, derived by SHA-1 from
 * the name or the app data joined with the BLE data. setBleData and setAppData re-derive that key,
 * and decrypt also switches it to the app key when it sees a particular plaintext frame. While the
 * counter msgIt is 0, encrypt XORs the body with one fixed block and appends a 2-byte checksum.
 * After that, each frame gets a counter-mode keystream, a 4-byte AES-chain MAC and the counter's
 * low 16 bits. Assembler rebuilds whole encrypted frames from BLE chunks before decrypt, and
 * toReply turns the decrypted result into a NinebotFrame.Reply.
 */
package pl.belsaro.admin

import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * Szyfrowanie ramek BLE (AES-128: strumień z bloku licznika, suma kontrolna łańcuchem AES).
 * Klucz sesji = sha1(k1[:16] + k2[:16])[:16].
 */
class NinebotCrypto(name: ByteArray) {
    /**
     * At most 16 bytes are kept, the same limit calcSha1Key applies to each half of its input.
     */
    private val name: ByteArray = name.copyOf(minOf(16, name.size))
    private val dataBasic: ByteArray = hex("")
    private val appData = ByteArray(16)
    private val bleData = ByteArray(16)
    /**
     * Replaced with a new array by every calcSha1Key call and read by aes in all keystream and MAC
     * steps.
     */
    private var shaKey = ByteArray(16)
    /**
     * Message counter: encrypt increments it before each counter-mode frame, and decrypt raises it
     * to any higher counter it receives.
     */
    private var msgIt = 0

    init { calcSha1Key(this.name, dataBasic) }

    constructor(name: String) : this(name.toByteArray(Charsets.US_ASCII))

    /**
     * d must hold at least 16 bytes or arraycopy throws; the key is then re-derived from the name
     * and the new BLE data.
     */
    fun setBleData(d: ByteArray) { System.arraycopy(d, 0, bleData, 0, 16); calcSha1Key(name, bleData) }
    fun setAppData(d: ByteArray) { System.arraycopy(d, 0, appData, 0, 16); calcSha1Key(appData, bleData) }

    /** Przelicza klucz sesji z appData (app = true) albo z nazwy, zawsze razem z bleData. */
    fun useAppKey(app: Boolean) = calcSha1Key(if (app) appData else name, bleData)

    /** Bieżący licznik wiadomości sesji. 0 => następna ramka zostanie
     *  zaszyfrowana kluczem podstawowym (cryptoFirst). */
    fun getCounter(): Int = msgIt

    /**
     * copyOf(16) pads or truncates the input to exactly one block, as NoPadding ECB requires; a
     * 16-byte key makes this AES-128.
     */
    private fun aes(data: ByteArray, key: ByteArray): ByteArray {
        val c = Cipher.getInstance("AES/ECB/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"))
        val d = data.copyOf(16)
        return c.doFinal(d)
    }
    /**
     * The result has a's length, so b must be at least as long as a.
     */
    private fun xor(a: ByteArray, b: ByteArray): ByteArray {
        val out = a.clone(); for (i in a.indices) out[i] = (a[i].toInt() xor b[i].toInt()).toByte(); return out
    }
    private fun crcFirst(data: ByteArray): ByteArray {
        var sum = 0L; for (x in data) sum += x.toLong()
        val cs = sum.inv()
        return byteArrayOf((cs and 0xff).toByte(), ((cs shr 8) and 0xff).toByte())
    }
    /**
     * Layout: byte 0 = first, bytes 1–4 = i big-endian, bytes 5–12 = the first 8 bytes of bleData,
     * bytes 13–15 zero; for i = 0x0102, cb[3] = 01 and cb[4] = 02.
     */
    private fun counterBlock(first: Int, i: Int): ByteArray {
        val cb = ByteArray(16); cb[0] = first.toByte()
        cb[1] = (i ushr 24).toByte(); cb[2] = (i ushr 16).toByte(); cb[3] = (i ushr 8).toByte(); cb[4] = i.toByte()
        System.arraycopy(bleData, 0, cb, 5, 8); return cb
    }
    /**
     * Chained MAC over the plaintext: a start block carrying the body length, then the 3 header
     * bytes, then the body in zero-padded 16-byte blocks, each XORed into the running MAC and
     * encrypted.
     */
    private fun crcNext(data: ByteArray, i: Int): ByteArray {
        var cursor = 3; val bodyLen = data.size - 3
        val n = counterBlock(89, i); n[15] = bodyLen.toByte()
        val startMac = aes(n, shaKey)
        val first = ByteArray(16); System.arraycopy(data, 0, first, 0, 3)
        var mac = aes(xor(first, startMac), shaKey)
        var dataLen = bodyLen
        while (dataLen > 0) {
            val len = minOf(dataLen, 16); val block = ByteArray(16)
            System.arraycopy(data, cursor, block, 0, len)
            mac = aes(xor(block, mac), shaKey); dataLen -= len; cursor += len
        }
        // The final mask comes from the counter block with byte 0 set to 1 and the length cleared;
        // only its first 4 bytes are non-zero, so just the MAC's first 4 bytes are masked, and
        // encrypt keeps only those.
        n[0] = 1; n[15] = 0
        val r = ByteArray(16); System.arraycopy(aes(n, shaKey), 0, r, 0, 4)
        return xor(r, mac)
    }

    /**
     * Inputs shorter than 16 bytes are zero-padded inside the 32-byte buffer; 16 of SHA-1's 20
     * output bytes form the key.
     */
    private fun calcSha1Key(b1: ByteArray, b2: ByteArray) {
        val merge = ByteArray(32)
        System.arraycopy(b1, 0, merge, 0, minOf(16, b1.size)); System.arraycopy(b2, 0, merge, 16, minOf(16, b2.size))
        val sha = MessageDigest.getInstance("SHA-1").digest(merge)
        shaKey = ByteArray(16); System.arraycopy(sha, 0, shaKey, 0, 16)
    }

    private fun cryptoFirst(data: ByteArray): ByteArray {
        // The key block is computed once, so every 16-byte chunk is XORed with the same block; a
        // short last chunk uses only its first n bytes.
        val enc = ByteArray(data.size); val buf = ByteArray(16); val key = aes(dataBasic, shaKey)
        var dataLen = data.size; var cursor = 0
        while (dataLen > 0) {
            val n = minOf(dataLen, 16)
            System.arraycopy(data, cursor, buf, 0, n)
            System.arraycopy(xor(buf, key), 0, enc, cursor, n)
            dataLen -= n; cursor += n
        }
        return enc
    }
    private fun cryptoNext(data: ByteArray, i: Int): ByteArray {
        val enc = ByteArray(data.size); val cb = counterBlock(1, i)
        var dataLen = data.size; var cursor = 0; val buf = ByteArray(16)
        while (dataLen > 0) {
            // Incremented before the first block, so the keystream blocks use 1, 2, 3… in the last
            // byte; a 20-byte body uses 1 and 2.
            cb[15]++
            val n = minOf(dataLen, 16)
            System.arraycopy(data, cursor, buf, 0, n)
            System.arraycopy(xor(buf, aes(cb, shaKey)), 0, enc, cursor, n)
            dataLen -= n; cursor += n
        }
        return enc
    }

    /** Odszyfrowuje pełną ramkę (po reassemblacji). */
    fun decrypt(data: ByteArray): ByteArray {
        // Output drops the 4-byte MAC and the 2-byte counter; the 3-byte header is copied
        // unencrypted.
        val out = ByteArray(data.size - 6)
        System.arraycopy(data, 0, out, 0, 3)
        // The high 16 bits come from msgIt and the low 16 from the frame's last two bytes: msgIt
        // 0x10005 with trailer 00 07 gives 0x10007.
        val counter = (msgIt and 0xffff.inv()) + (data[data.size - 2].toInt() and 0xff shl 8) + (data[data.size - 1].toInt() and 0xff)
        val enc = data.copyOfRange(3, data.size - 6)
        if (counter == 0)
            System.arraycopy(cryptoFirst(enc), 0, out, 3, enc.size)
        else {
            System.arraycopy(cryptoNext(enc, counter), 0, out, 3, enc.size)
            // ramka 5a a5 00 21 3e 5c 01 przełącza sesję na klucz aplikacji
            if (out.size >= 7 && out[0] == 0x5a.toByte() && out[1] == 0xa5.toByte() && out[2] == 0.toByte()
                && out[3] == 0x21.toByte() && out[4] == 0x3e.toByte() && out[5] == 0x5c.toByte() && out[6] == 1.toByte())
                // After this frame, later frames in both directions use the key built from
                // appData.
                calcSha1Key(appData, bleData)
            if (counter > msgIt) msgIt = counter
        }
        return out
    }

    /** Szyfruje pełną ramkę (z CRC i licznikiem). */
    fun encrypt(data: ByteArray): ByteArray {
        val blen = data.size - 3
        val body = data.copyOfRange(3, data.size)
        val res = ByteArray(data.size + 6)
        System.arraycopy(data, 0, res, 0, 3)
        // First frame: the trailer is 00 00, then the checksum low and high, then 00 00, so the
        // receiver reads counter 0.
        if (msgIt == 0) {
            val crc = crcFirst(body)
            System.arraycopy(cryptoFirst(body), 0, res, 3, blen)
            res[data.size + 2] = crc[0]; res[data.size + 3] = crc[1]; msgIt++
        } else {
            // Incremented first, so the MAC, the keystream and the transmitted counter all use the
            // same new value.
            msgIt++
            val crc = crcNext(data, msgIt)
            System.arraycopy(cryptoNext(body, msgIt), 0, res, 3, blen)
            for (i in 0..3) res[data.size + i] = crc[i]
            res[data.size + 4] = (msgIt ushr 8).toByte(); res[data.size + 5] = msgIt.toByte()
        }
        return res
    }

    /** Składa szyfrowane ramki (5a a5 + długość) z kawałków otrzymanych przez BLE. */
    class Assembler {
        private var buf = ByteArray(0)
        fun feed(chunk: ByteArray): List<ByteArray> {
            // A chunk that starts with 5a a5 drops any partial frame already buffered.
            buf = if (chunk.size >= 2 && chunk[0] == 0x5a.toByte() && chunk[1] == 0xa5.toByte()) chunk.clone() else buf + chunk
            val out = mutableListOf<ByteArray>()
            while (buf.size >= 3 && buf[0] == 0x5a.toByte() && buf[1] == 0xa5.toByte()) {
                val ln = buf[2].toInt() and 0xff
                // Total = 3 header bytes + 4 address/command/register bytes + ln data + 4 MAC + 2
                // counter; ln 2 gives 15 bytes.
                val total = ln + 13
                if (buf.size < total) break
                out += buf.copyOfRange(0, total)
                buf = buf.copyOfRange(total, buf.size)
            }
            // Leftover bytes that do not start a frame are dropped, while a single byte is kept.
            if (buf.size >= 2 && !(buf[0] == 0x5a.toByte() && buf[1] == 0xa5.toByte())) buf = ByteArray(0)
            return out
        }
    }

    companion object {
        /**
         * Takes two hex characters per byte; an odd trailing character is ignored and a non-hex
         * pair throws NumberFormatException.
         */
        fun hex(s: String): ByteArray =
            ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

        /** Parsuje ramkę odpowiedzi (odszyfrowaną pełną). */
        fun toReply(p: ByteArray): NinebotFrame.Reply? {
            // The decrypted layout is header, len, src, dst, cmd, reg, data; bytes past 7 + len
            // are ignored.
            if (p.size < 7 || p[0] != 0x5a.toByte() || p[1] != 0xa5.toByte()) return null
            val len = p[2].toInt() and 0xff
            if (p.size < 7 + len) return null
            return NinebotFrame.Reply(
                p[3].toInt() and 0xff, p[4].toInt() and 0xff, p[5].toInt() and 0xff, p[6].toInt() and 0xff,
                p.copyOfRange(7, 7 + len),
            )
        }

    }
}
