/*
 * Scores a platform-independent BLE advertisement by how closely it resembles a scooter, and sorts
 * a list of advertisements by that score. classify checks its rules in a fixed priority order and
 * returns the first one that matches, so a higher rule hides every lower one. order then sorts by
 * score, highest first, and uses signal strength to break ties.
 */
package pl.belsaro.admin

/**
 * Ocenia reklamy BLE: każda dostaje punktację i etykietę, jak bardzo przypomina hulajnogę
 * Ninebot / Segway / Xiaomi (ID producenta, nazwa, usługi Nordic UART i Xiaomi).
 * Czysta logika — nie zależy od Androida.
 */
object ScooterScan {

    const val NUS = "6e400001-b5a3-f393-e0a9-e50e24dcca9e" // port szeregowy Nordic UART
    const val XIAOMI = "0000fe95-0000-1000-8000-00805f9b34fb" // usługa Xiaomi
    const val NINEBOT_MFR_ID = 16974

    /**
     * Matching ignores case. The alternatives anchored with ^ match only at the start of the name,
     * while the others match anywhere in it.
     */
    private val strongName =
        Regex("(?i)ninebot|segway|nbscooter|miscooter|mi ?scooter|kickscooter|" +
                "xiaomi|m365|^nb[ _-]?|^max ?g\\d|^n4g|^n4yc|^ntg1")

    /**
     * A model code must start the name and end at a word boundary, so "G30 Max" matches g[23]\d?
     * but "XG30" does not. "scooter" matches anywhere.
     */
    private val modelName =
        Regex("(?i)^(es[1-4]|e[1-4]\\d|e2 ?(pro|plus)?|f[2-6]\\d?|g[23]\\d?|d[1-3]8|p[16]\\d{1,2}|gt[12]|air ?t15)\\b|scooter")

    /** Wejście niezależne od platformy. */
    class Advert(
        val name: String?,
        val address: String,
        val rssi: Int,
        val manufacturerIds: Set<Int> = emptySet(),
        val serviceUuids: Set<String> = emptySet(),
    )

    /**
     * likely is true for every scooter-like verdict (55 to 100) and false for the 10 and 0
     * fallbacks.
     */
    class Verdict(val score: Int, val label: String) {
        val likely: Boolean get() = score >= 50
    }

    fun classify(a: Advert): Verdict {
        // Trimming makes a name made only of spaces count as empty, so it falls through to "Bez
        // nazwy".
        val name = a.name?.trim().orEmpty()
        // UUIDs are lowercased because NUS and XIAOMI are written in lowercase and the membership
        // checks compare exact strings.
        val svc = a.serviceUuids.map { it.lowercase() }.toSet()
        return when {
            NINEBOT_MFR_ID in a.manufacturerIds -> Verdict(100, "Ninebot / Segway")
            name.isNotEmpty() && strongName.containsMatchIn(name) -> Verdict(90, "Ninebot / Segway (po nazwie)")
            NUS in svc && XIAOMI in svc -> Verdict(85, "Xiaomi / Ninebot ES")
            XIAOMI in svc -> Verdict(70, "Urządzenie Xiaomi (może być hulajnoga)")
            NUS in svc -> Verdict(65, "Port szeregowy BLE (jak w hulajnogach)")
            // ScooterModel.detect runs a second time to get the label.
            name.isNotEmpty() && ScooterModel.detect(name) != ScooterModel.OTHER ->
                Verdict(60, ScooterModel.detect(name).label)
            name.isNotEmpty() && modelName.containsMatchIn(name) -> Verdict(55, "Nazwa podobna do hulajnogi")
            name.isEmpty() -> Verdict(0, "Bez nazwy")
            else -> Verdict(10, "Inne urządzenie")
        }
    }

    /**
     * classify runs again on every comparison. With equal scores the higher RSSI comes first, so
     * -50 sorts before -80.
     */
    fun order(list: List<Advert>): List<Advert> =
        list.sortedWith(compareByDescending<Advert> { classify(it).score }.thenByDescending { it.rssi })
}
