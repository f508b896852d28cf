package pl.belsaro.admin

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters

/**
 * Przejazd Ninebota — czysta logika (bez Androida).
 * Przejazd = ciągła aktywność; zapisywany do historii dopiero gdy rzeczywiście się stało
 * (dystans [MIN_SAVE_KM] albo jazda [MIN_SAVE_MS]). Zegar jazdy ticka tylko przy ruchu
 * między blisko leżącymi próbkami; samo przemieszczenie daje dystans.
 */
object ScooterRideRules {

    /** Minimum, żeby przejazd w ogóle trafił do historii. */
    const val MIN_SAVE_KM = 0.1
    /**
     * Fallback used only when the ride has no distance at all; with a distance, only the km
     * threshold decides.
     */
    const val MIN_SAVE_MS = 60_000L

    const val MIN_AVG_MS = 30_000L

    /** Próg "skuteru się porusza". */
    const val MOVING_KMH = 3.0

    /** Cisza dłuższa niż to = koniec przejazdu, a nowa próbka zaczyna następny. */
    const val AUTO_END_MS = 5 * 60_000L

    /** Zegar jazdy wolno nam ticknąć między dwiema próbkami co najwyżej tyle. */
    const val MAX_SAMPLE_GAP_MS = 5_000L

    /** Krok przemieszczenia sam w sobie liczy się jako ruch. */
    const val MILEAGE_STEP_KM = 0.005

    /**
     * Cap applied by addToHistory; older rides beyond it are dropped.
     */
    const val HISTORY_LIMIT = 100

    /** Jedna próbka telemetrii. null = wartości nie ma. */
    data class Sample(
        val at: Long,
        val kmh: Double?,
        /** Skumulowany dystans ze skutera (km). */
        val km: Double?,
        /** Surowy odczyt baterii, przeliczany przez [ScooterBattery]. */
        val battery: Int?,
    )

    /**
     * current is the ride still open after the sample; finished is the one the idle gap closed in
     * this same step, or null.
     */
    data class Step(val current: ScooterRide?, val finished: ScooterRide?)

    data class Total(val count: Int, val km: Double, val movingMs: Long)

    /** Jeden dzień tygodnia: data, etykieta ("pn") i dystans w km (0 = dzień wolny). */
    data class Day(val date: LocalDate, val label: String, val km: Double)

    /** Etykiety dni tygodnia, kolejność jak lista (pn..nd). */
    private val DAY_LABELS = listOf("pn", "wt", "śr", "cz", "pt", "sb", "nd")

    /** Odrzuca wartości nieskończone, NaN i ujemne. */
    private fun Double?.validKmh(): Double? =
        if (this != null && isFinite() && this >= 0.0) this else null

    private fun Double?.validKm(): Double? =
        if (this != null && isFinite() && this >= 0.0) this else null

    /** Cisza dłuższa niż [AUTO_END_MS] = przejazd zakończony. */
    fun idle(r: ScooterRide, now: Long): Boolean = now - r.endedAt >= AUTO_END_MS

    /** Jeden krok maszyny stanów z nową próbką. */
    fun step(current: ScooterRide?, s: Sample): Step {
        val kmh = s.kmh.validKmh()
        val km = s.km.validKm()
        val bat = ScooterBattery.percent(s.battery)

        var active = current
        var finished: ScooterRide? = null
        // przerwa między próbkami zamyka przejazd — nowa próbka zaczyna następny
        if (active != null && idle(active, s.at)) {
            finished = active
            active = null
        }
        // Needs a previous odometer reading, so a ride can only start on speed. Example: endKm
        // 12.300 and km 12.306 gives 0.006 ≥ 0.005, which counts as moving.
        val mileageStep = active != null && km != null && active.endKm != null &&
            km - active.endKm >= MILEAGE_STEP_KM
        val moving = (kmh != null && kmh >= MOVING_KMH) || mileageStep

        // Without an open ride, a non-moving sample is dropped, so idle telemetry never opens a
        // ride.
        return if (active == null) {
            if (!moving) Step(null, finished)
            else Step(
                ScooterRide(
                    startedAt = s.at, lastSampleAt = s.at,
                    startKm = km, endKm = km, movingMs = 0,
                    maxKmh = kmh ?: 0.0, startBattery = bat, endBattery = bat,
                    endedAt = s.at,
                ),
                finished,
            )
        } else {
            // Only gaps of 1 to 5000 ms while moving add riding time. Samples 2 s apart add 2000
            // ms, an 8 s gap adds 0, and a repeated or out-of-order timestamp adds nothing.
            val dt = s.at - active.lastSampleAt
            // endedAt advances only on movement and lastSampleAt on any sample, so idleness counts
            // from the last movement even while stationary samples keep arriving.
            val next = active.copy(
                startKm = active.startKm ?: km,
                endKm = when {
                    km == null -> active.endKm
                    // The odometer end never goes backwards; a lower reading keeps the previous
                    // endKm.
                    active.endKm == null || km >= active.endKm -> km
                    else -> active.endKm
                },
                movingMs = active.movingMs + if (moving && dt in 1..MAX_SAMPLE_GAP_MS) dt else 0,
                maxKmh = maxOf(active.maxKmh, kmh ?: 0.0),
                startBattery = active.startBattery ?: bat,
                endBattery = bat ?: active.endBattery,
                endedAt = if (moving) s.at else active.endedAt,
                lastSampleAt = maxOf(active.lastSampleAt, s.at),
            )
            Step(next, finished)
        }
    }

    /** Przejazd wart historii (przejechał choć odcinek). */
    fun worthSaving(r: ScooterRide): Boolean =
        r.distanceKm?.let { it >= MIN_SAVE_KM - 1e-9 } ?: (r.movingMs >= MIN_SAVE_MS)

    /** Dodaje na początek (najnowsze pierwsze), bez duplikatu [r], utnij do 100. */
    fun addToHistory(history: List<ScooterRide>, r: ScooterRide): List<ScooterRide> =
        (listOf(r) + history.filterNot { it.startedAt == r.startedAt }).take(HISTORY_LIMIT)

    /** Suma okresu: przejazdy od [fromMs], null-dystans = 0. */
    fun total(rides: List<ScooterRide>, fromMs: Long): Total {
        // A ride belongs to the window by its start only, so a ride started before fromMs is
        // excluded entirely.
        val period = rides.filter { it.startedAt >= fromMs }
        return Total(
            count = period.size,
            km = period.sumOf { it.distanceKm ?: 0.0 },
            movingMs = period.sumOf { it.movingMs },
        )
    }

    /** Północ poniedziałku tygodnia, w którym leży [now] (start okna tygodniowego). */
    fun weekStart(now: Long, zone: ZoneId): Long =
        Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
            .with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
            .atStartOfDay(zone).toInstant().toEpochMilli()

    /** Północ 1. dnia miesiąca, w którym leży [now] (start okna miesięcznego). */
    fun monthStart(now: Long, zone: ZoneId): Long =
        Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
            .withDayOfMonth(1)
            .atStartOfDay(zone).toInstant().toEpochMilli()

    /**
     * 7 słupków tygodnia (pn..nd) bieżącego tygodnia: suma dystansu per dzień.
     * Przejazd przypisuje się do dnia swojego startu (czas lokalny [zone]);
     * przejazdy bez km liczą 0.
     */
    fun week(rides: List<ScooterRide>, now: Long, zone: ZoneId): List<Day> {
        val monday = Instant.ofEpochMilli(weekStart(now, zone)).atZone(zone).toLocalDate()
        // Rides are keyed by local start date; only the seven dates of the current week are looked
        // up, so other rides are ignored.
        val byDay = rides.groupBy { Instant.ofEpochMilli(it.startedAt).atZone(zone).toLocalDate() }
        return (0..6).map { i ->
            val date = monday.plusDays(i.toLong())
            Day(date, DAY_LABELS[i], (byDay[date] ?: emptyList()).sumOf { it.distanceKm ?: 0.0 })
        }
    }

    /** Wiersz przejazdu na liście: "2.3 km · 15 min · śr. 28 km/h · bateria −9 %". */
    fun summary(r: ScooterRide, miles: Boolean): String = listOfNotNull(
        r.distanceKm?.let { Units.dist(it, miles) },
        duration(r.movingMs),
        r.avgKmh?.let { "śr. " + Units.speed(it, miles) },
        r.batteryUsed?.let { "bateria −$it %" },
    ).joinToString(" · ")

    /** Linia kafelki: bieżący przejazd albo puste "ruszy sam". */
    fun widgetLine(r: ScooterRide?, miles: Boolean): String =
        if (r == null) "Przejazd: ruszy sam po starcie"
        else "Przejazd: " + listOfNotNull(r.distanceKm?.let { Units.dist(it, miles) }, duration(r.movingMs))
            .joinToString(" · ")

    /** "< 1 min" / "15 min" / "2 h 05 min". */
    fun duration(ms: Long): String {
        // Whole minutes, rounded down: 3 599 999 ms gives "59 min", and 3 660 000 ms gives "1 h 01
        // min".
        val min = ms / 60_000
        return when {
            ms < 60_000 -> "< 1 min"
            min < 60 -> "$min min"
            else -> "%d h %02d min".format(min / 60, min % 60)
        }
    }
}
