package pl.belsaro.admin

object ScooterBatteryAlert {

    // progi ostrzeżeń: 20 % i 10 %
    val THRESHOLDS = listOf(20, 10)

    // re-arm: próg odpala ponownie dopiero, gdy bateria wzrośnie co najmniej do progu + ten margines
    const val REARM_MARGIN = 5

    data class Result(val notifyAt: Int?, val fired: Set<Int>)

    /**
     * Czysty rdzeń ostrzegania o słabej baterii (testowalny bez Androida). Wybiera progi przy/powyżej odczytu
     * [percent], które jeszcze nie odpaliły; próg wraca do gry przy wzroście ≥ próg+[REARM_MARGIN].
     * Zwraca próg do powiadomienia ([notifyAt], najniższy z przekroczonych) i nowy stan [fired] do zapisu.
     * Bez odczytu baterii zwraca [fired] bez zmian.
     */
    fun check(percent: Int?, fired: Set<Int>): Result {
        val p = ScooterBattery.percent(percent) ?: return Result(null, fired)
        // re-arm: próg jest zapominany dopiero, gdy percent ≥ próg + REARM_MARGIN.
        // Spadek nie kasuje pamięci → brak duplikatów.
        val kept = fired.filterTo(mutableSetOf()) { p < it + REARM_MARGIN }
        /**
         * Re-arm example: with fired {20}, a reading of 25 drops 20 because 25 ≥ 20 + 5, while 24
         * keeps it latched. A reading of 8 with nothing fired crosses both [20, 10], notifies once
         * at 10 and latches both.
         */
        val crossed = THRESHOLDS.filter { p <= it && it !in kept }   // najniższy wybiera min() poniżej
        if (crossed.isEmpty()) return Result(null, kept)
        return Result(crossed.min(), kept + crossed)
    }

    fun title(percent: Int) = "Hulajnoga: bateria $percent %"
    fun text(threshold: Int, rangeKm: Double?, miles: Boolean): String {
        // Thresholds of 10 or less get the urgent wording, and 20 gets the reserve wording.
        val base = if (threshold <= 10) "Niski poziom – naładuj baterię." else "Mała rezerwa baterii."
        // zasięg podawany przez hulajnogę; pomijany, gdy nieskończony, NaN lub ujemny
        val valid = rangeKm?.let { if (it.isInfinite() || it.isNaN() || it < 0) null else it }
        val range = valid?.let { " Zasięg według hulajnogi: ${Units.dist(it, miles)}." } ?: ""
        return base + range
    }
}
