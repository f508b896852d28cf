package pl.belsaro.admin

import java.util.Locale
import kotlin.math.roundToInt

/** Odległość i prędkość w km albo milach: „2.3 km” / „1.4 mi”, „24 km/h” / „15 mph”. */
object Units {
    const val KM_PER_MILE = 1.609344

    fun dist(km: Double, miles: Boolean): String =
        if (miles) String.format(Locale.US, "%.1f mi", km / KM_PER_MILE)
        else String.format(Locale.US, "%.1f km", km)

    fun speed(kmh: Double, miles: Boolean): String =
        if (miles) "${(kmh / KM_PER_MILE).roundToInt()} mph" else "${kmh.roundToInt()} km/h"
}
