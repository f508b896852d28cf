/*
 * Keeps the ongoing ride and a newline-separated history in SharedPreferences and leaves all ride
 * logic to ScooterRideRules. feed runs one state-machine step on the stored current ride, stores
 * the new current ride, and saves any ride the step closed. finishNow and finishIfIdle close the
 * current ride without a sample. save writes only rides that worthSaving accepts and returns null
 * for the rest.
 */
package pl.belsaro.admin

import android.content.Context
import android.content.SharedPreferences

/** Persystencja przejazdów (SharedPreferences). */
class ScooterRideStore(ctx: Context) {
    private val sp = ctx.getSharedPreferences("scooter_rides", Context.MODE_PRIVATE)

    var current: ScooterRide?
        get() = sp.getString("current", null)?.let(ScooterRide::decode)
        /**
         * Putting a null string removes the key, so the getter then returns null.
         */
        private set(r) { sp.edit().putString("current", r?.encode()).apply() }

    /** Historia najnowsze pierwsze. */
    fun history(): List<ScooterRide> =
        sp.getString("history", "").orEmpty().lines().mapNotNull { it.takeIf(String::isNotBlank)?.let(ScooterRide::decode) }

    private fun save(r: ScooterRide): ScooterRide? {
        if (!ScooterRideRules.worthSaving(r)) return null
        sp.edit()
            .putString("history", ScooterRideRules.addToHistory(history(), r).joinToString("\n") { it.encode() })
            .apply()
        return r
    }

    /** Nowa próbka → zapisany przejazd, gdy cisza ją zamknęła. */
    fun feed(s: ScooterRideRules.Sample): ScooterRide? {
        val step = ScooterRideRules.step(current, s)
        current = step.current
        return step.finished?.let(::save)
    }

    /** Ręczne zakończenie bieżącego przejazdu. */
    fun finishNow(): ScooterRide? {
        val r = current ?: return null
        // Cleared before saving, so a ride too short to keep is dropped, not left as current.
        current = null
        return save(r)
    }

    /** Auto-stop bez nowej próbki — jak `feed`, zwraca zapisany przejazd. */
    fun finishIfIdle(now: Long): ScooterRide? {
        val r = current ?: return null
        // Idle means at least five minutes since the ride's endedAt.
        return if (ScooterRideRules.idle(r, now)) finishNow() else null
    }

    fun clearHistory() = sp.edit().remove("history").apply()

    /** Progi baterii (%), dla których już wystrzelił alert. */
    var batteryFired: Set<Int>
        get() = sp.getString("bat_fired", "").orEmpty().split(',').mapNotNull { it.toIntOrNull() }.toSet()
        set(v) { sp.edit().putString("bat_fired", v.sorted().joinToString(",")).apply() }
}
