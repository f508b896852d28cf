package pl.belsaro.admin

import kotlin.math.roundToInt

/**
 * Zasady ciągłego odczytu: interwały odpytywania, limit prędkości i ponowne łączenie.
 */
object ScooterLiveRules {
    /**
     * Reads start at most once per second. A read taking 400 ms waits 600 ms more; one taking 1200
     * ms waits none.
     */
    const val SPEED_INTERVAL_MS = 1_000L
    const val SPEED_TIMEOUT_MS = 650L

    const val DETAIL_INTERVAL_MS = 5_000L

    /**
     * In miles, 20 km/h displays as 20 / 1.609344 ≈ 12.4, so "12".
     */
    const val MAX_KMH = 20.0

    /** Prędkość do wyświetlenia w km/h lub mph, zaokrąglona; „—”, gdy brak poprawnej wartości. */
    fun displaySpeed(kmh: Double?, miles: Boolean): String = kmh
        ?.takeIf { it.isFinite() && it >= 0 }
        ?.let { if (miles) it / Units.KM_PER_MILE else it }
        ?.roundToInt()
        ?.toString() ?: "—"

    const val RECONNECT_DELAY_MS = 3_000L

    /** Ile jeszcze odczekać po odczycie, który trwał elapsedMs, do kolejnego odczytu prędkości. */
    fun waitAfterRead(elapsedMs: Long): Long =
        (SPEED_INTERVAL_MS - elapsedMs).coerceAtLeast(0L)

    /**
     * Rozłączenie z winy systemu jest samo przywracane; świadome zamknięcie użytkownika nie.
     */
    fun shouldReconnect(userDisconnected: Boolean): Boolean = !userDisconnected
}
