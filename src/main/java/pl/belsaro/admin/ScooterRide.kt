package pl.belsaro.admin

/**
 * Logowany przejazd: start/end + zliczone metryki (dystans, czas w ruchu, max prędkość,
 * zużycie baterii) zamiast surowych próbek. Dystans bierzemy z DELTY odometru.
 *
 * Serializacja = jedna linia ';' —
 *   startedAt;endedAt;startKm;endKm;movingMs;maxKmh;startBattery;endBattery;lastSampleAt
 * (puste pole = brak odczytu).
 */
data class ScooterRide(
    val startedAt: Long,           // start przejazdu
    val endedAt: Long,             // koniec przejazdu
    val startKm: Double?,          // odometr na starcie
    val endKm: Double?,            // odometr na końcu
    val movingMs: Long,            // czas w ruchu
    val maxKmh: Double,            // max prędkość [km/h]
    val startBattery: Int?,        // % baterii na starcie
    val endBattery: Int?,          // % baterii na końcu
    val lastSampleAt: Long,        // znacznik ostatniej próbki
) {
    /** Przejechany [km] = przyrost odometru; null gdy brak krańcowego odczytu (nie zgadujemy). */
    val distanceKm: Double?
        get() = if (startKm != null && endKm != null && endKm >= startKm) endKm - startKm else null

    /** Średnia prędkość NA PRZEJEŹDZIE = dystans / czas w ruchu [km/h]; null gdy niewiarygodne. */
    val avgKmh: Double?
        get() {
            val d = distanceKm ?: return null
            // Under 30 s of movement the average is treated as unreliable. This also rules out
            // dividing by zero.
            if (movingMs < ScooterRideRules.MIN_AVG_MS) return null
            // For example, 12 km over 1 800 000 ms is 0.5 h, giving 24 km/h.
            return d / (movingMs.toDouble() / 3_600_000.0)
        }

    /** Zużycie baterii w przejeździe [%] (nieujemne). */
    val batteryUsed: Int?
        get() = if (startBattery != null && endBattery != null) (startBattery - endBattery).coerceAtLeast(0) else null

    /**
     * Field order must match the indexes in decode. A null odometer or battery value becomes an
     * empty field, which decode reads back as null.
     */
    fun encode(): String = listOf(
        startedAt, endedAt,
        startKm ?: "", endKm ?: "",
        movingMs, maxKmh,
        startBattery ?: "", endBattery ?: "",
        lastSampleAt,
    ).joinToString(";")

    companion object {
        /** Przeciwieństwo [encode]; uszkodzona linia → null (odrzucamy, nie wysypujemy). */
        fun decode(s: String): ScooterRide? {
            val p = s.trim().split(';')
            // split keeps empty fields, so a line with blank optional values still has nine parts.
            if (p.size != 9) return null
            // Blank or malformed required fields (timestamps, movingMs, maxKmh) throw here and end
            // as null.
            return try {
                ScooterRide(
                    startedAt = p[0].toLong(),
                    endedAt = p[1].toLong(),
                    startKm = p[2].toDoubleOrNull(),
                    endKm = p[3].toDoubleOrNull(),
                    movingMs = p[4].toLong(),
                    maxKmh = p[5].toDouble(),
                    startBattery = p[6].toIntOrNull(),
                    endBattery = p[7].toIntOrNull(),
                    lastSampleAt = p[8].toLong(),
                )
            } catch (_: NumberFormatException) {
                null
            }
        }
    }
}
