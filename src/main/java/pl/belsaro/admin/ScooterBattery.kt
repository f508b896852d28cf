/*
 * Checks raw battery readings and turns them into display text: a percentage check, an estimated
 * riding time and its formatting, and a charge-level label.
 */
package pl.belsaro.admin

import kotlin.math.roundToInt

object ScooterBattery {
    /**
     * Values such as 101 or -1 become null and are treated like a missing reading.
     */
    fun percent(value: Int?): Int? =
        value?.takeIf { it in 0..100 }

    fun minutes(rangeKm: Double?, speedKmh: Double?): Int? {
        if (rangeKm == null || !rangeKm.isFinite() || rangeKm < 0) return null
        if (speedKmh == null || !speedKmh.isFinite() || speedKmh < 3) return null
        // For example, 12 km at 18 km/h gives 40 minutes. Speeds under 3 km/h and results over
        // 10,080 minutes yield null.
        return (rangeKm / speedKmh * 60).takeIf { it.isFinite() && it <= 10_080 }?.roundToInt()
    }

    /**
     * For example, 135 minutes gives "2 h 15 min". Negative values fall into the under-one-minute
     * case.
     */
    fun duration(minutes: Int?) = when {
        minutes == null -> "—"
        minutes < 1 -> "< 1 min"
        minutes < 60 -> "około $minutes min"
        else -> "około ${minutes / 60} h ${minutes % 60} min"
    }

    /**
     * The input passes through percent first, so out-of-range values get the missing-reading
     * label; 10 counts as low and 20 as reserve.
     */
    fun condition(percent: Int?) = when(percent(percent)) {
        null -> "Brak odczytu baterii"
        in 0..10 -> "Niski poziom · naładuj baterię"
        in 11..20 -> "Mała rezerwa baterii"
        else -> "Poziom naładowania"
    }
}
