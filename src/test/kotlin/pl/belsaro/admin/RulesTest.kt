/*
 * Plain unit tests, without the Robolectric runner or MainActivity, for the rules the app's jobs
 * use. They cover frame encoding and parsing, step-by-step mode changes, diagnosis titles, ride
 * accounting and unit formatting. Expected values are given as exact bytes and strings, so any
 * change to a format fails here first.
 */
package pl.belsaro.admin

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the jobs rest on: frames, modes, diagnosis, rides, units. */
class RulesTest {
    /**
     * Each Int is truncated to a byte, so values such as 0xFE can be written unsigned.
     */
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    @Test
    fun ninebotFramesCarryHeaderValueAndChecksumAndParseBackFromPieces() {
        // The last two bytes are the checksum: the bytes after 5A A5 sum to 0x116, its 16-bit
        // complement is 0xFEE9, and it is sent as E9 FE.
        assertArrayEquals(bytes(0x5A, 0xA5, 0x01, 0x3E, 0x20, 0x01, 0xB4, 0x02, 0xE9, 0xFE), NinebotFrame.read(0x20, 0xB4, 2))
        val write = NinebotFrame.writeAck(0x20, 0x7D, 0x1234)
        // The 16-bit value is stored low byte first at offsets 7 and 8.
        assertArrayEquals(bytes(0x34, 0x12), write.copyOfRange(7, 9))
        val reply = NinebotFrame.build(0x3E, NinebotFrame.CMD_READ_REPLY, 0xB7, bytes(0x87, 0xD6, 0x12, 0x00), 0x20)
        val parser = NinebotFrame.Parser()
        val corrupt = reply.clone().also { it[8] = 0 }
        // A lone 5A that is not followed by A5, a copy with a damaged byte, and the first 6 bytes
        // of a good reply together give nothing yet; the rest arrives in the next feed.
        assertTrue(parser.feed(bytes(0x00, 0x5A) + corrupt + reply.copyOf(6)).isEmpty())
        val r = parser.feed(reply.copyOfRange(6, reply.size)).single()
        assertEquals(0xB7, r.reg)
        // The data 87 D6 12 00, read little-endian, is 0x0012D687, which is 1_234_567.
        assertEquals(1_234_567L, r.value())
        // The check depends on the reply's command byte: 0x05 passes even with ARG 0, while 0x04
        // fails even with a matching ARG.
        assertTrue(NinebotFrame.isWriteReply(NinebotFrame.Reply(0x20, 0x3E, 0x05, 0, ByteArray(0)), 0x7D))
        assertFalse(NinebotFrame.isWriteReply(NinebotFrame.Reply(0x20, 0x3E, 0x04, 0x7D, ByteArray(0)), 0x7D))
        // As a signed 16-bit value 0xFF83 is −125, and the expected result is its magnitude in
        // tenths.
        assertEquals(12.5, NinebotFrame.speedKmh(0xFF83), 0.0)
    }

    @Test
    fun xiaomiFramesParseAcrossChunksAndDropBadChecksums() {
        val read = XiaomiFrame.read(0x20, 0x22, 2)
        assertArrayEquals(bytes(0x55, 0xAA, 0x03, 0x20, 0x01, 0x22, 0x02, 0xB7, 0xFF), read)
        val reply = XiaomiFrame.build(0x23, 0x01, 0x22, bytes(0x4C, 0x00))
        val parser = XiaomiFrame.Parser()
        val bad = reply.clone().also { it[7] = 0x4D }
        assertTrue(parser.feed(bad + reply.copyOf(4)).isEmpty())
        val r = parser.feed(reply.copyOfRange(4, reply.size)).single()
        assertEquals(0x22, r.reg)
        assertEquals(76L, r.value())
    }

    @Test
    fun modesGoStepByStepAndUnitsKeepTheOtherBits() {
        assertEquals("Eco", NinebotFrame.modeName(3))
        // From mode 1 to mode 3 the path passes through 2 and 0. It is empty when the mode is
        // already the target, and null when the current mode is unknown.
        assertEquals(listOf(2, 0, 3), NinebotFrame.modePath(1, 3))
        assertEquals(emptyList<Int>(), NinebotFrame.modePath(2, 2))
        assertNull(NinebotFrame.modePath(null, 2))
        // Only bit 0x10 is set or cleared; the low bits 0x03 stay the same in both directions.
        assertEquals(0x0013, NinebotFrame.withMiles(0x0003, true))
        assertEquals(0x0003, NinebotFrame.withMiles(0x0013, false))
        // The expected label shows index 1 as step 2 of 3, path value 0 as Pieszy, and the last
        // argument 2 as Sport on the scooter.
        val failed = ModeSwitch(3, listOf(2, 0, 3), 1, WriteResult.IGNORED, 2)
        assertEquals("krok 2/3 (→ Pieszy): hulajnoga nie odpowiedziała; tryb na hulajnodze: Sport", failed.label)
        assertFalse(failed.ok)
        // Even with a CONFIRMED write, the label reports no confirmation, because the scooter's
        // mode 2 is not the target 3.
        assertEquals("krok 3/3 (→ Eco): odczyt nie potwierdził zmiany; tryb na hulajnodze: Sport",
            ModeSwitch(3, listOf(2, 0, 3), 3, WriteResult.CONFIRMED, 2).label)
        assertTrue(WriteResult.ACKED.ok)
        assertFalse(WriteResult.IGNORED.ok)
    }

    @Test
    fun diagnosisNamesTheFirstFailedStep() {
        fun explain(set: ScooterDiagnosis.Facts.() -> Unit) = ScooterDiagnosis.explain(ScooterDiagnosis.Facts().apply(set)).title
        // Each case sets more of the passed steps, and the title names the first step that is
        // still missing.
        assertEquals("Telefon nie połączył się z hulajnogą", explain { disconnectStatus = 133 })
        assertEquals("Połączenie zerwało się w trakcie", explain { gattConnected = true; disconnectStatus = 8; noUart = true })
        assertEquals("To urządzenie to nie hulajnoga", explain { gattConnected = true; noUart = true })
        assertEquals("Nie naciśnięto przycisku zasilania na czas",
            explain { gattConnected = true; bytesSeen = 40; encryptedTried = true; initOk = true; keyWaitButton = 3 })
        assertEquals("Logowanie zatrzymało się na ostatnim kroku",
            explain { gattConnected = true; bytesSeen = 40; encryptedTried = true; initOk = true; keyOk = true })
        assertEquals("Połączono z hulajnogą", explain { gattConnected = true; plainFound = true })
    }

    @Test
    fun ridesCountMovingTimeAndCloseAfterFiveIdleMinutes() {
        val t = 1_700_000_000_000L
        var s = ScooterRideRules.step(null, ScooterRideRules.Sample(t, 1.0, 10.0, 80))
        // A sample at 1 km/h starts no ride, while the same moment at 18 km/h does.
        assertNull(s.current)
        s = ScooterRideRules.step(null, ScooterRideRules.Sample(t, 18.0, 10.0, 80))
        s = ScooterRideRules.step(s.current, ScooterRideRules.Sample(t + 2_000, 18.0, 10.01, 80))
        s = ScooterRideRules.step(s.current, ScooterRideRules.Sample(t + 10_000, 18.0, 10.2, 79))
        val ride = s.current!!
        // Of the 10 s span, only 2_000 ms are expected as moving time; the distance is the mileage
        // difference, 10.2 − 10.0.
        assertEquals(2_000L, ride.movingMs)
        assertEquals(0.2, ride.distanceKm!!, 1e-9)
        assertTrue(ScooterRideRules.worthSaving(ride))
        // A stationary sample AUTO_END_MS after the last one closes the ride: finished is set and
        // current is cleared.
        s = ScooterRideRules.step(ride, ScooterRideRules.Sample(t + 10_000 + ScooterRideRules.AUTO_END_MS, 0.0, 10.2, 79))
        assertNotNull(s.finished)
        assertNull(s.current)
        assertEquals("0.2 km · < 1 min · bateria −1 %", ScooterRideRules.summary(s.finished!!, false))
        // 0.2 km / 1.609344 = 0.124 gives "0.1 mi"; 24 / 1.609344 = 14.9 rounds to 15 mph.
        assertEquals("0.1 mi", Units.dist(0.2, true))
        assertEquals("15 mph", Units.speed(24.0, true))
    }
}
